/*
 * Exercises each badge path of UTSBadgeNumByJs inside a Robolectric app by feeding it host-style
 * params and checking what reaches the system. A path can go through a launcher content provider
 * (LauncherProvider), a broadcast, a posted notification or a ShortcutBadger launcher. The test
 * then checks that the host callback (Results) was called back with the expected flag and msg.
 * Results posted through the main-thread dispatcher only arrive once the main looper is idled, so
 * many tests call idle() before asserting.
 */
package uts.sdk.modules.wrsUtsBadgenum

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** A launcher's badge provider: records each call and answers with a result. */
class LauncherProvider : ContentProvider() {
    /**
     * One entry per call(), in arrival order, holding the method name and extras; assertBadgeCall
     * uses single() on this list, so two calls fail the test just as none does.
     */
    val calls = ArrayList<Pair<String, Bundle?>>()

    /**
     * Records the call before replying, and every reply carries result 0.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        calls.add(Pair(method, extras))
        val reply = Bundle()
        reply.putInt("result", 0)
        return reply
    }

    override fun onCreate() = true
    /**
     * The other provider operations answer null or 0, because the badge paths tested here only use
     * call().
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The host's JS callback: keeps every result it is called with. */
class Results : UTSCallback() {
    /**
     * Results from every invocation, in order, so one instance can collect several calls, as
     * setBadgeNumPicksTheMakersLauncher does.
     */
    val all = ArrayList<UTSJSONObject>()

    override fun invoke(vararg args: Any?) {
        // Takes only the first argument as the result object; extra arguments are ignored.
        all.add(args[0] as UTSJSONObject)
    }

    /**
     * Because UTSJSONObject.get returns null for an absent key, passing msg = null accepts both a
     * missing msg and an explicit null.
     */
    fun single(flag: Boolean, msg: String?) {
        assertEquals(1, all.size)
        assertEquals(flag, all[0]["flag"])
        assertEquals(msg, all[0]["msg"])
    }
}

@RunWith(RobolectricTestRunner::class)
class UTSBadgeNumByJsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pkg = "uts.sdk.modules.wrsUtsBadgenum"

    /** num and id come from JS as numbers. */
    private fun params(num: Any?, cls: Any? = null, id: Any? = 7.0): UTSJSONObject {
        // num and cls are left out when null so that a test can send an absent key, while id is
        // always set. For example, params(4.0) gives {num: 4.0, id: 7.0}.
        val params = UTSJSONObject()
        if (num != null) params["num"] = num
        if (cls != null) params["cls"] = cls
        params["id"] = id
        return params
    }

    /**
     * Runs the tasks queued on the main looper; UTSTaskDispatcher.async only posts to a Handler,
     * so callbacks and work scheduled that way wait for this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers a LauncherProvider under the authority, so content resolver calls to that
     * authority reach the returned instance.
     */
    private fun launcher(authority: String) = Robolectric.setupContentProvider(LauncherProvider::class.java, authority)

    /**
     * Makes the package manager report a receiver for the action; the OPPO tests differ only in
     * whether such a receiver exists.
     */
    private fun addReceiver(packageName: String, action: String) {
        val receiver = ComponentName(packageName, "$packageName.Receiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(receiver)
        shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter(action))
    }

    /**
     * Robolectric keeps every broadcast the app sent, so this sees all sends since the test began.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    private fun notifications() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Null when no notification with that id is showing.
     */
    private fun posted(id: Int) = shadowOf(notifications()).getNotification(id)

    /**
     * numKey defaults to the Huawei/Honor/vivo key; Meizu passes "badge_number".
     */
    private fun assertBadgeCall(provider: LauncherProvider, cls: String, num: Int, numKey: String = "badgenumber") {
        val (method, extras) = provider.calls.single()
        assertEquals("change_badge", method)
        assertEquals(pkg, extras!!.getString("package"))
        assertEquals(cls, extras.getString("class"))
        assertEquals(num, extras.getInt(numKey))
    }

    /**
     * Both launchers exist, so sending to the wrong maker's provider would leave a call where the
     * test expects none.
     */
    @Test
    fun setBadgeNumPicksTheMakersLauncher() {
        val huawei = launcher("com.huawei.android.launcher.settings")
        val honor = launcher("com.hihonor.android.launcher.settings")
        // With HONOR set, the count of 4 goes only to the hihonor provider, and the Huawei
        // provider must stay empty.
        ShadowBuild.setManufacturer("HONOR")
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumByJs(params(4.0), results)
        assertTrue(huawei.calls.isEmpty())
        assertBadgeCall(honor, "io.dcloud.PandoraEntry", 4)
        ShadowBuild.setManufacturer("HUAWEI")
        UTSBadgeNumByJs.setBadgeNumByJs(params(5.0), results)
        assertBadgeCall(huawei, "io.dcloud.PandoraEntry", 5)
        // One result per call, both gathered by the same Results.
        assertEquals(2, results.all.size)
    }

    @Test
    fun huaweiCallsItsLauncher() {
        val huawei = launcher("com.huawei.android.launcher.settings")
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumHuaweiByJs(params(5.0, "com.example.Main"), results)
        assertBadgeCall(huawei, "com.example.Main", 5)
        results.single(true, null)
    }

    @Test
    fun honorCallsItsLauncher() {
        val honor = launcher("com.hihonor.android.launcher.settings")
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumHonorByJs(params(3.0, "com.example.Main"), results)
        assertBadgeCall(honor, "com.example.Main", 3)
        results.single(true, null)
    }

    /**
     * A missing num surfaces as an exception to the caller, before any provider call or callback.
     */
    @Test
    fun absentNumThrowsToTheHost() {
        val huawei = launcher("com.huawei.android.launcher.settings")
        val results = Results()
        try {
            UTSBadgeNumByJs.setBadgeNumHuaweiByJs(params(null), results)
            // AssertionError is not caught by the NumberFormatException handler, so the test fails
            // if no exception is thrown.
            throw AssertionError("no exception")
        } catch (e: NumberFormatException) {
        }
        assertTrue(huawei.calls.isEmpty())
        assertTrue(results.all.isEmpty())
    }

    @Test
    fun xiaomiPostsTheCountOnANotification() {
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumXiaomiByJs(params(6.0, id = 7.0), results)
        // Nothing is reported before the looper runs, which shows the Xiaomi work is dispatched to
        // the main thread.
        assertTrue(results.all.isEmpty())
        idle()
        val notification = posted(7)
        assertNotNull(notification)
        assertEquals(6, notification.number)
        assertEquals("Default", notifications().getNotificationChannel(notification.channelId).name)
        // With no MIUI version property set, the result is still a success, but its msg is "Get
        // version Error".
        results.single(true, "Get version Error")
    }

    @Test
    fun xiaomiOnMiuiBelow12StillPosts() {
        // With a readable version such as V11, the notification is still posted and msg stays
        // null.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V11")
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumXiaomiByJs(params(2.0), results)
        idle()
        assertEquals(2, posted(7).number)
        results.single(true, null)
    }

    @Test
    fun xiaomiCountOfZeroCancelsTheNotification() {
        // No callback is passed here, so this first call only sets up a posted notification.
        UTSBadgeNumByJs.setBadgeNumXiaomiByJs(params(2.0), null)
        idle()
        assertNotNull(posted(7))
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumXiaomiByJs(params(0.0), results)
        idle()
        // A count of 0 removes notification 7 rather than posting a count of zero.
        assertNull(posted(7))
        results.single(true, null)
    }

    /**
     * With no ro.vivo.os.name set, vivo takes the broadcast route.
     */
    @Test
    fun vivoFuntouchBroadcastsTheCount() {
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumVivoByJs(params(9.0, "com.example.Main"), results)
        val intent = broadcasts("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").single()
        assertEquals(pkg, intent.getStringExtra("packageName"))
        assertEquals("com.example.Main", intent.getStringExtra("className"))
        assertEquals(9, intent.getIntExtra("notificationNum", -1))
        results.single(true, null)
    }

    @Test
    fun vivoOtherSystemsUseTheProvider() {
        // Any other vivo OS name takes the provider route, and no broadcast is sent.
        ShadowSystemProperties.override("ro.vivo.os.name", "OriginOS")
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumVivoByJs(params(9.0), results)
        // Before the provider exists, the call reports failure with this msg.
        results.single(false, "调用角标接口失败或者不支持, context.contentResolver.acquireUnstableContentProviderClient is null")
        val vivo = launcher("com.vivo.abe.provider.launcher.notification.num")
        // After registering the provider, the same call succeeds: all[1] is this second result.
        UTSBadgeNumByJs.setBadgeNumVivoByJs(params(9.0), results)
        assertBadgeCall(vivo, "io.dcloud.PandoraEntry", 9)
        assertEquals(true, results.all[1]["flag"])
        assertTrue(broadcasts("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").isEmpty())
    }

    @Test
    fun meizuCallsItsLauncherAndAnEmptyClsMeansPandoraEntry() {
        val meizu = launcher("com.meizu.flyme.launcher.app_extras")
        val results = Results()
        // An empty cls falls back to io.dcloud.PandoraEntry, the same class used when cls is
        // absent.
        UTSBadgeNumByJs.setBadgeNumMeiZuByJs(params(8.0, ""), results)
        idle()
        assertBadgeCall(meizu, "io.dcloud.PandoraEntry", 8, "badge_number")
        results.single(true, null)
    }

    @Test
    fun oppoWithoutReceiverUsesTheBadgeProvider() {
        val badge = launcher("com.android.badge")
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumOPPOByJs(params(0.0), results)
        idle()
        val (method, extras) = badge.calls.single()
        assertEquals("setAppBadgeCount", method)
        assertEquals(-1, extras!!.getInt("app_badge_count"))
        assertTrue(broadcasts("com.oppo.unsettledevent").isEmpty())
        results.single(true, null)
    }

    @Test
    fun oppoWithReceiverBroadcastsTheCount() {
        val badge = launcher("com.android.badge")
        // Once the receiver exists, the broadcast replaces the provider call, and 4 appears in
        // both number extras.
        addReceiver("com.oppo.launcher", "com.oppo.unsettledevent")
        UTSBadgeNumByJs.setBadgeNumOPPOByJs(params(4.0), null)
        idle()
        val intent = broadcasts("com.oppo.unsettledevent").single()
        assertEquals(pkg, intent.getStringExtra("pakeageName"))
        assertEquals(4, intent.getIntExtra("number", 0))
        assertEquals(4, intent.getIntExtra("upgradeNumber", 0))
        assertTrue(badge.calls.isEmpty())
    }

    @Test
    fun samsungBroadcastsTheCount() {
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumSamsungByJs(params(5.0, "com.example.Main"), results)
        idle()
        val intent = broadcasts("android.intent.action.BADGE_COUNT_UPDATE").single()
        assertEquals(5, intent.getIntExtra("badge_count", 0))
        assertEquals(pkg, intent.getStringExtra("badge_count_package_name"))
        assertEquals("com.example.Main", intent.getStringExtra("badge_count_class_name"))
        results.single(true, null)
    }

    /** An ADW launcher as the HOME app, and this app's launch activity, for ShortcutBadger. */
    private fun adwLauncher() {
        // This app's launch activity gives ShortcutBadger a component to badge. The ADW home
        // activity, plus its counter receiver, makes ADW the launcher it detects.
        val pm = shadowOf(app.packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val home = ComponentName("org.adw.launcher", "org.adw.launcher.Launcher")
        pm.addActivityIfNotPresent(home)
        pm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        addReceiver("org.adw.launcher", "org.adw.launcher.counter.SEND")
    }

    @Test
    fun otherLaunchersGoThroughShortcutBadger() {
        adwLauncher()
        val results = Results()
        UTSBadgeNumByJs.setBadgeNumOtherByJs(params(3.0), results)
        // A count of 0 is broadcast as well; it is not skipped, and both counts arrive in call
        // order.
        UTSBadgeNumByJs.setBadgeNumOtherByJs(params(0.0), results)
        idle()
        val counts = broadcasts("org.adw.launcher.counter.SEND").map { it.getIntExtra("COUNT", -1) }
        assertEquals(listOf(3, 0), counts)
        assertEquals(2, results.all.size)
    }

    @Test
    fun readsTheMaker() {
        ShadowBuild.setManufacturer("Xiaomi")
        // The value comes back exactly as set, with its case kept.
        assertEquals("Xiaomi", UTSBadgeNumByJs.getManufacturerByJs())
    }

    @Test
    fun readsASystemProperty() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        assertEquals("V14", UTSBadgeNumByJs.getSystemPropertiesByJs("ro.miui.ui.version.name"))
    }
}
