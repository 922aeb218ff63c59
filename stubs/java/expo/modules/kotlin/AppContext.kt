// Stand-in for Expo's expo.modules.kotlin.AppContext: what a module sees of its React Native host.
// The host (a test or the example) creates it with the app's Context, sets the current Activity,
// and may listen to the events that modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext(val reactContext: Context?) {
    var currentActivity: Activity? = null

    /** Receives every event a module sends: (event name, body). */
    var onEvent: ((String, Bundle?) -> Unit)? = null
}
