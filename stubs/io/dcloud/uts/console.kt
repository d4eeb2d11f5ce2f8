// Stand-in for the uni-app host runtime's console: prints what the plug-in logs.
package io.dcloud.uts

object console {
    fun log(vararg message: Any?) {
        println(message.joinToString(" "))
    }
}
