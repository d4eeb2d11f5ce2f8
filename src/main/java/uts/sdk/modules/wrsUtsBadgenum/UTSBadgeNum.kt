/*
 * Sets the app icon badge count on Android by choosing a mechanism from the device manufacturer
 * string. setBadgeNum lowercases Build.MANUFACTURER and tests it against a fixed order of
 * substrings. It hands params and callback to the first matching setter, or to a ShortcutBadger
 * fallback when none matches. Each setter reads num, plus cls or id on some paths, from params and
 * applies the count through a launcher content provider, a broadcast, a notification or
 * ShortcutBadger, then reports a UTSJSONObject holding flag and msg. Some setters finish on the
 * calling thread and others post their work to the main dispatcher, so the callback may run before
 * or after setBadgeNum returns.
 */
package uts.sdk.modules.wrsUtsBadgenum

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentProviderClient
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.tencent.timpush.R

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.includes
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

import me.leolin.shortcutbadger.ShortcutBadger

/**
 * The class holds no instance state, and every entry point lives in the companion object, so
 * callers never need to construct it.
 */
open class UTSBadgeNum {
    companion object {
        /**
         * Reads Build.MANUFACTURER again on each access rather than caching it; setBadgeNum
         * shadows it with a lowercased local copy.
         */
        val manufacturer: String
            get() {
                return Build.MANUFACTURER
            }
        /**
         * Routes to exactly one setter and returns right after it, so the result arrives only
         * through callback. Matching uses includes on the lowercased name, so an upper-case
         * manufacturer string still matches. If a name contains more than one tested substring,
         * the order of the checks decides which setter wins.
         */
        fun setBadgeNum(params: UTSJSONObject, callback: (UTSJSONObject) -> Unit) {
            val manufacturer = this.manufacturer.toLowerCase()
            if (manufacturer.includes("huawei")) {
                setBadgeNumHuawei(params, callback)
                return
            }
            if (manufacturer.includes("honor")) {
                setBadgeNumHonor(params, callback)
                return
            }
            if (manufacturer.includes("xiaomi")) {
                setBadgeNumXiaomi(params, callback)
                return
            }
            if (manufacturer.includes("oppo")) {
                setBadgeNumOPPO(params, callback)
                return
            }
            if (manufacturer.includes("vivo")) {
                setBadgeNumVivo(params, callback)
                return
            }
            if (manufacturer.includes("meizu")) {
                setBadgeNumMeiZu(params, callback)
                return
            }
            // Any manufacturer string not matched above, including an empty one, ends up on the
            // ShortcutBadger path.
            setBadgeNumOther(params, callback)
        }
        /**
         * Runs synchronously on the caller's thread, so callback is invoked before this returns.
         * num is parsed before the try, so a non-numeric value throws to the caller and the
         * callback never runs.
         */
        fun setBadgeNumHuawei(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            val num = Integer.parseInt("" + params["num"].toString(10))
            // cls names the activity class reported to the launcher; an empty value is replaced by
            // the default entry class below.
            val cls = "" + params["cls"].toString(10)
            // flag starts true and is cleared only by a missing context or an exception, so a
            // provider call that returns without throwing counts as success.
            var flag = true
            var msg: String? = null
            try {
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    val packageName = context.applicationContext.packageName
                    var pkgCls: String = cls
                    if (pkgCls.length == 0) {
                        pkgCls = "io.dcloud.PandoraEntry"
                    }
                    val extra = Bundle()
                    extra.putString("package", packageName)
                    extra.putString("class", pkgCls)
                    extra.putInt("badgenumber", num)
                    // The Bundle returned by call is ignored; success is judged only by the
                    // absence of an exception.
                    context.contentResolver.call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra)
                } else {
                    flag = false
                    msg = "UTSAndroid.getAppContext() is null"
                }
            } catch (e: Throwable) {
                flag = false
                msg = e.message
                console.log(e.message)
            }
            val result = UTSJSONObject()
            result.set("flag", flag)
            result.set("msg", msg)
            callback?.invoke(result)
        }
        /**
         * Same sequence as setBadgeNumHuawei with a different provider authority; keep the two in
         * step when changing the extras or the result shape.
         */
        fun setBadgeNumHonor(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            val num = Integer.parseInt("" + params["num"].toString(10))
            val cls = "" + params["cls"].toString(10)
            var flag = true
            var msg: String? = null
            try {
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    val packageName = context.applicationContext.packageName
                    var pkgCls: String = cls
                    if (pkgCls.length == 0) {
                        pkgCls = "io.dcloud.PandoraEntry"
                    }
                    val extra = Bundle()
                    extra.putString("package", packageName)
                    extra.putString("class", pkgCls)
                    extra.putInt("badgenumber", num)
                    context.contentResolver.call(Uri.parse("content://com.hihonor.android.launcher.settings/badge/"), "change_badge", null, extra)
                } else {
                    flag = false
                    msg = "UTSAndroid.getAppContext() is null"
                }
            } catch (e: Throwable) {
                flag = false
                msg = e.message
                console.log(e.message)
            }
            val result = UTSJSONObject()
            result.set("flag", flag)
            result.set("msg", msg)
            callback?.invoke(result)
        }
        /**
         * Posts the whole body to the main dispatcher, so callback runs later on that thread. This
         * path shows the count on a notification posted under params id, which must also parse as
         * an integer.
         */
        fun setBadgeNumXiaomi(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async {
                val num = Integer.parseInt("" + params["num"].toString(10))
                val notificationId = Integer.parseInt("" + params["id"].toString(10))
                var flag = false
                var msg: String? = null
                val context = UTSAndroid.getAppContext()
                // A zero or negative num posts nothing; it only cancels the notification with the
                // same id, which removes the count it carried.
                if (num > 0) {
                    if (context != null) {
                        try {
                            val notification = getNotificationAndCreateChannel(params)
                            if (notification != null) {
                                try {
                                    // Version checks are best effort: any failure here, such as a
                                    // part after V that is not a number, is only logged, and the
                                    // notification is still posted.
                                    val miuiStr = getSystemProperties("ro.miui.ui.version.name")
                                    if (miuiStr != null) {
                                        // For example, a property value of "V11" splits into ""
                                        // and "11", giving 11, which takes the reflective path
                                        // below; "V12" gives 12 and skips it.
                                        val miuiArr = miuiStr.split("V")
                                        if (miuiArr.length >= 2) {
                                            val miuiVersion = miuiArr[1].toInt()
                                            // MIUI below 12 reads the count from the notification's extraNotification
                                            if (miuiVersion < 12) {
                                                // getDeclaredField throws into the surrounding catch
                                                // when the class has no such field, leaving only the
                                                // count set by the builder's setNumber.
                                                val field = notification.javaClass.getDeclaredField("extraNotification")
                                                val extraNotification = field.get(notification)
                                                val method = extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.java)
                                                method.invoke(extraNotification, num)
                                            }
                                        } else {
                                            msg = "Get version Error"
                                        }
                                    } else {
                                        msg = "getSystemProperties(ro.miui.ui.version.name) is null"
                                    }
                                } catch (e: Throwable) {
                                    console.log(e.message)
                                }
                                // Cancels and then notifies under the same id, so the earlier
                                // notification for this id is removed before the new count is
                                // posted.
                                val notificationManager = NotificationManagerCompat.from(context);
                                notificationManager.cancel(notificationId)
                                notificationManager.notify(notificationId, notification)
                            }
                            // Reached even when notification is null or a version message was
                            // stored, so flag can be true alongside a non-null msg.
                            flag = true
                        } catch(e: Throwable) {
                            msg = e.message
                            console.log(e.message)
                        }
                    } else {
                        msg = "UTSAndroid.getAppContext() is null"
                    }
                } else {
                    if (context != null) {
                        val notificationManager = NotificationManagerCompat.from(context);
                        notificationManager.cancel(notificationId)
                        flag = true
                    } else {
                        msg = "UTSAndroid.getAppContext() is null"
                    }
                }
                val result = UTSJSONObject()
                result.set("flag", flag)
                result.set("msg", msg)
                callback?.invoke(result)
            }
        }
        /**
         * Runs synchronously on the caller's thread and chooses between a broadcast and a provider
         * call from the OS name read by reflection.
         */
        fun setBadgeNumVivo(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            val num = Integer.parseInt("" + params["num"].toString(10))
            val cls = "" + params["cls"].toString(10)
            var flag = false
            var msg: String? = null
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                // These defaults match the fallbacks passed to SystemProperties.get, so a failed
                // lookup leaves the broadcast branch selected.
                var systemName = "Funtouch"
                var systemVersion = "11.5"
                try {
                    val cls2 = Class.forName("android.os.SystemProperties")
                    val method = cls2.getMethod("get", "".javaClass, "".javaClass)
                    method.setAccessible(true)
                    systemName = method.invoke(null, "ro.vivo.os.name", "Funtouch") as String
                    systemVersion = method.invoke(null, "ro.vivo.os.version", "11.5") as String
                } catch (e: Throwable) {
                    console.log(e.message)
                }
                var pkgCls: String = cls
                if (pkgCls.length == 0) {
                    pkgCls = "io.dcloud.PandoraEntry"
                }
                // Funtouch OS takes a broadcast, other vivo systems use the launcher provider
                if (systemName.toLowerCase().contains("funtouch")) {
                    val packageName = context.getPackageName()
                    val intent = Intent()
                    intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
                    intent.putExtra("packageName", packageName)
                    intent.putExtra("className", pkgCls)
                    intent.putExtra("notificationNum", num)
                    // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
                    intent.addFlags(16777216)
                    context.sendBroadcast(intent)
                    // A broadcast gets no reply, so flag is set as soon as it is sent, whether or
                    // not any receiver handles it.
                    flag = true
                } else {
                    val uri = Uri.parse("content://com.vivo.abe.provider.launcher.notification.num")
                    val extra = Bundle()
                    extra.putString("package", context.getPackageName())
                    extra.putString("class", pkgCls)
                    extra.putInt("badgenumber", num)
                    var contentProviderClient: ContentProviderClient? = null
                    try {
                        // An unstable client is used so that a provider process dying surfaces as
                        // an exception caught below rather than ending this process.
                        contentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(uri)
                        var bundle: Bundle? = null
                        if (contentProviderClient != null) {
                            bundle = contentProviderClient.call("change_badge", null, extra)
                            // A null reply throws at the !! operator, and the catch turns that
                            // into flag false with the exception message; the int read is
                            // otherwise discarded.
                            bundle!!.getInt("result")
                            flag = true
                        } else {
                            msg = "调用角标接口失败或者不支持, context.contentResolver.acquireUnstableContentProviderClient is null"
                        }
                    } catch (e: Throwable) {
                        console.log(e.message)
                        msg = e.message
                    } finally {
                        // An acquired client is always freed: close exists from API 24 on, and
                        // older releases need release.
                        if (contentProviderClient != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                contentProviderClient.close()
                            } else {
                                contentProviderClient.release()
                            }
                        }
                    }
                }
            } else {
                msg = "UTSAndroid.getAppContext() is null"
            }
            val result = UTSJSONObject()
            result.set("flag", flag)
            result.set("msg", msg)
            callback?.invoke(result)
        }
        /**
         * Posts to the main dispatcher; this provider stores the count under badge_number, and
         * failures are reported in msg without being logged.
         */
        fun setBadgeNumMeiZu(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async {
                val num = Integer.parseInt("" + params["num"].toString(10))
                val cls = "" + params["cls"].toString(10)
                var flag = false
                var msg: String? = null
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    try {
                        val uri = Uri.parse("content://com.meizu.flyme.launcher.app_extras/badge_extras")
                        var pkgCls: String = cls
                        if (pkgCls.length == 0) {
                            pkgCls = "io.dcloud.PandoraEntry"
                        }
                        val extra = Bundle()
                        extra.putString("package", context.getPackageName())
                        extra.putString("class", pkgCls)
                        extra.putInt("badge_number", num)
                        context.contentResolver.call(uri, "change_badge", null, extra)
                        flag = true
                    } catch (e: Throwable) {
                        flag = false
                        msg = e.message
                    }
                } else {
                    msg = "UTSAndroid.getAppContext() is null"
                }
                val result = UTSJSONObject()
                result.set("flag", flag)
                result.set("msg", msg)
                callback?.invoke(result)
            }
        }
        /**
         * Posts to the main dispatcher and tries a broadcast first, falling back to a provider
         * call only when no receiver is registered for the action.
         */
        fun setBadgeNumOPPO(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async {
                var num = Integer.parseInt("" + params["num"].toString(10))
                var flag = false
                var msg: String? = null
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    // A count of 0 is sent as -1; any other value, negatives included, passes
                    // through unchanged.
                    if (num == 0) {
                        num = -1
                    }
                    val intent = Intent("com.oppo.unsettledevent")
                    intent.putExtra("pakeageName", context.getPackageName())
                    intent.putExtra("number", num)
                    intent.putExtra("upgradeNumber", num)
                    // With flags 0, queryBroadcastReceivers lists the receivers matching this
                    // intent; an empty list means the broadcast would reach nobody, so the
                    // provider route is used instead.
                    val infos: List<ResolveInfo> = context.getPackageManager().queryBroadcastReceivers(intent, 0)
                    if (!infos.isEmpty()) {
                        context.sendBroadcast(intent)
                        flag = true
                    } else {
                        val extra = Bundle()
                        extra.putInt("app_badge_count", num)
                        // A missing or refusing provider throws. The catch reports it as flag false,
                        // with the exception message in msg.
                        try {
                            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra)
                            flag = true
                        } catch (e: Throwable) {
                            msg = e.message
                            console.log(e.message)
                        }
                    }
                } else {
                    msg = "UTSAndroid.getAppContext() is null"
                }
                val result = UTSJSONObject()
                result.set("flag", flag)
                result.set("msg", msg)
                callback?.invoke(result)
            }
        }
        /**
         * Same broadcast pattern as the other setters, with cls defaulting to the entry class;
         * flag reflects only that sendBroadcast did not throw.
         */
        fun setBadgeNumSamsung(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async {
                val num = Integer.parseInt("" + params["num"].toString(10))
                val cls = "" + params["cls"].toString(10)
                var flag = false
                var msg: String? = null
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    try {
                        var pkgCls: String = cls
                        if (pkgCls.length == 0) {
                            pkgCls = "io.dcloud.PandoraEntry"
                        }
                        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
                        intent.putExtra("badge_count", num)
                        intent.putExtra("badge_count_package_name", context.getPackageName())
                        intent.putExtra("badge_count_class_name", pkgCls)
                        context.sendBroadcast(intent)
                        flag = true
                    } catch (e: Throwable) {
                        flag = false
                        msg = e.message
                        console.log(e.message)
                    }
                } else {
                    msg = "UTSAndroid.getAppContext() is null"
                }
                val result = UTSJSONObject()
                result.set("flag", flag)
                result.set("msg", msg)
                callback?.invoke(result)
            }
        }
        /**
         * Delegates to ShortcutBadger on the main dispatcher: a positive num applies the count,
         * while zero or a negative num removes it.
         */
        fun setBadgeNumOther(params: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async {
                val num = Integer.parseInt("" + params["num"].toString(10))
                var flag = false
                var msg: String? = null
                if (num > 0) {
                    val context = UTSAndroid.getAppContext()
                    if (context != null) {
                        ShortcutBadger.applyCount(context, num)
                        flag = true
                    } else {
                        msg = "UTSAndroid.getAppContext() is null"
                    }
                } else {
                    val context = UTSAndroid.getAppContext()
                    if (context != null) {
                        ShortcutBadger.removeCount(context)
                        flag = true
                    } else {
                        msg = "UTSAndroid.getAppContext() is null"
                    }
                }
                val result = UTSJSONObject()
                result.set("flag", flag)
                result.set("msg", msg)
                callback?.invoke(result)
            }
        }
        /**
         * Calls the hidden SystemProperties.get(String) through reflection and returns null, after
         * logging, when the class, method or call fails. The notification path uses it to read the
         * version name.
         */
        fun getSystemProperties(key: String): String? {
            try {
                val spClz = Class.forName("android.os.SystemProperties")
                val getMethod = spClz.getMethod("get", "".javaClass)
                // The cast throws if invoke returns null, and the catch turns that into a null
                // result.
                return getMethod.invoke(null, key) as String
            } catch (e: Throwable) {
                console.log(e.message)
            }
            return null
        }
        /**
         * Creates the default notification channel (API 26 and up) and builds a notification on it
         * that carries the count num. Null when there is no app context.
         */
        fun getNotificationAndCreateChannel(params: UTSJSONObject): Notification? {
            val context = UTSAndroid.getAppContext()
            if (context == null) {
                return null
            }
            val channelId = "system_default_channel"
            // NotificationChannel exists only from API 26; on older releases the builder ignores
            // the channel id. Creating a channel whose id already exists does not add a second
            // one, so repeating this on every post is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.system_default_channel)
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                NotificationManagerCompat.from(context).createNotificationChannel(channel)
            }
            // num is parsed again here. A non-numeric value throws to the caller, which on the
            // notification path is the catch that records msg.
            return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.applicationInfo.icon)
                .setNumber(Integer.parseInt("" + params["num"].toString(10)))
                .build()
        }
    }
}
