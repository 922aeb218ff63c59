// Stand-in for Expo's expo.modules.kotlin.views.ExpoView: the base of a module's native view, here a
// FrameLayout that knows its AppContext (a later child is drawn over the earlier ones).
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout

import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)
