// Stand-in for the uni-app host runtime's UTSCallback: a JS function that the host hands in.
// fnJS is where a plug-in keeps the Kotlin wrapper it made for this callback.
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
