/*
 * Callback contract for asking a list to reload.
 */
package expo.modules.xiaoba

interface OnRefreshListListener {
    fun onRefreshList()
}
