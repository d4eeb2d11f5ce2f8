package uts.sdk.modules.wrsUtsBadgenum

import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The start: plays the host app's part on a Robolectric phone. It builds params from the -D
 * properties num, cls and id (numbers go in as JS numbers), plays the maker given by -Dmaker,
 * calls the plug-in as the host does and prints what comes back. Surefire's default run skips it:
 *   mvn -B -ntp test -Dtest=BadgeExample -Dmaker=Xiaomi -Dnum=5 -Did=1
 */
@RunWith(RobolectricTestRunner::class)
class BadgeExample {
    @Test
    fun run() {
        System.getProperty("maker")?.let { ShadowBuild.setManufacturer(it) }
        val params = UTSJSONObject()
        for (key in listOf("num", "cls", "id")) {
            val value = System.getProperty(key)
            if (value != null) {
                params[key] = value.toDoubleOrNull() ?: value
            }
        }
        println("maker: " + UTSBadgeNumByJs.getManufacturerByJs())
        UTSBadgeNumByJs.setBadgeNumByJs(params, object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                val res = args[0] as UTSJSONObject
                println("flag: " + res["flag"] + ", msg: " + res["msg"])
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
