// Stand-in for Expo's expo.modules.kotlin.Promise: how an AsyncFunction answers the JavaScript caller.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}
