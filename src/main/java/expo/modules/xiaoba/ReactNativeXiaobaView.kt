/*
 * Expo native view that hosts the recent-contacts list. A list view is built and added in init, so
 * the list shows as soon as the view exists. getView builds another child and returns it: a new
 * list when ReactNativeXiaobaModule.isLogin() is true, otherwise a NotIMView. setName only asks
 * the first list to redraw.
 */
package expo.modules.xiaoba

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.dorvorix.app.im.view.BtrMerchantRecentContactsListView
import com.dorvorix.app.im.view.NotIMView

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class ReactNativeXiaobaView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

       /**
        * MATCH_PARENT in both directions makes the list fill the whole Expo view.
        */
       internal val listView = BtrMerchantRecentContactsListView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
    }


       init {
        this.addView(listView)
    }

    fun getView(): View {
        // Each call adds a new child next to those already present and returns it.
        return if(ReactNativeXiaobaModule.isLogin()){
            BtrMerchantRecentContactsListView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            }.also {
                this.addView(it)
            }
        }else{
            NotIMView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            }.also {
                this.addView(it)
            }
        }

    }

    fun setName(name: String) {
        listView.invalidate()
    }
}
