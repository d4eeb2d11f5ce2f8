// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry here serves: the
// running app's context and the host's main-thread dispatcher, as far as the plug-in calls them.
package io.dcloud.uts

import android.content.Context
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    private val mainDispatcher = UTSTaskDispatcher(Handler(Looper.getMainLooper()))

    /** The running app's Application, or null when no app is running. */
    fun getAppContext(): Context? {
        return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }

    /** The plug-in asks only for "main": the dispatcher of the main looper. */
    fun getDispatcher(@Suppress("UNUSED_PARAMETER") name: String): UTSTaskDispatcher {
        return mainDispatcher
    }
}

class UTSTaskDispatcher(private val handler: Handler) {
    /** Runs the task later on this dispatcher's thread. */
    fun async(task: () -> Unit) {
        handler.post(task)
    }
}
