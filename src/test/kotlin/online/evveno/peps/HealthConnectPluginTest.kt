/*
 * Drives the SanteConnect plugin through MainActivity as a web page would, checking each method's
 * JSON answer and the intents it starts. Health Connect is absent unless a test calls
 * HealthConnectStandIn.install, so the first three tests see a device without it. Grants go
 * through HealthConnectStandIn.consent, which has to run after requestPermission has been called,
 * because it answers the intent that call started.
 */
package online.evveno.peps

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The 20-second limit turns a plugin method that never resolves or rejects into a timeout
     * failure instead of a hung test.
     */
    private fun call(method: String, data: String = "{}") =
        activity.call("SanteConnect", method, JSONObject(data)).get(20, TimeUnit.SECONDS)

    private fun requestPermission(allow: Boolean): String {
        // The call has to be made before consent, since consent takes the started permission
        // intent off the activity; the answer only completes once consent delivers the result.
        val answer = activity.call("SanteConnect", "requestPermission", JSONObject())
        HealthConnectStandIn.consent(activity, allow)
        return answer.get()
    }

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test fun withoutHealthConnectStatusIsInstallAndReadsReject() {
        assertEquals("""{"status":"install"}""", call("status"))
        assertTrue(call("readWeights").startsWith("rejected: "))
    }

    @Test fun openStoreOpensPlayStoreOrFallsBackToTheWebPage() {
        assertEquals("{}", call("openStore"))
        val market = started()
        assertEquals("com.android.vending", market.`package`)
        assertTrue(market.data.toString().startsWith("market://details?id=com.google.android.apps.healthdata"))
        assertEquals(activity.packageName, market.getStringExtra("callerId"))

        // Once checkActivities is on, starting an intent that nothing resolves throws. Only this
        // web URL is registered, so the second openStore has to fall back from the market link to
        // this page.
        val web = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Web" } })
        shadowOf(activity.application).checkActivities(true)
        assertEquals("{}", call("openStore"))
        assertEquals(web.data, started().data)
    }

    @Test fun openSettingsOpensTheAppsHealthPermissions() {
        assertEquals("{}", call("openSettings"))
        val intent = started()
        assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", intent.action)
        assertEquals(activity.packageName, intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME))
    }

    @Test fun permissionRequestIsAnsweredAndStatusFollowsTheGrant() {
        HealthConnectStandIn.install(activity.application)
        assertEquals("""{"status":"ok","granted":false}""", call("status"))
        assertEquals("""{"granted":false}""", requestPermission(false))
        assertEquals("""{"granted":true}""", requestPermission(true))
        assertEquals("""{"status":"ok","granted":true}""", call("status"))
    }

    @Test fun readWeightsReturnsRecordsSinceOldestFirstOnceGranted() {
        val hc = HealthConnectStandIn.install(activity.application)
        // The records are added out of time order. With since 2000, "a" (1000) is left out and "b"
        // at exactly 2000 is kept, so the start bound is inclusive. The expected list is ordered b
        // then c, and b keeps its 3600-second offset.
        hc.add("c", 3000, 0, 70.75)
        hc.add("a", 1000, 0, 80.5)
        hc.add("b", 2000, 3600, 72.5)
        // Before any grant, the read is rejected rather than answered with an empty list.
        assertTrue(call("readWeights").startsWith("rejected: "))
        requestPermission(true)
        assertEquals("""{"records":[{"id":"b","time":2000,"offsetSec":3600,"kg":72.5},""" +
            """{"id":"c","time":3000,"offsetSec":0,"kg":70.75}]}""", call("readWeights", """{"since":2000}"""))
    }

    @Test fun readWeightsReadsEveryPageUpTo5000() {
        val hc = HealthConnectStandIn.install(activity.application)
        // 5500 records in Health Connect, but the answer holds exactly 5000. Reading stops at that
        // cap even though pages remain.
        for (i in 0 until 5500) hc.add("w$i", 1000L + i, 0, 70.0)
        requestPermission(true)
        assertEquals(5000, JSONObject(call("readWeights")).getJSONArray("records").length())
    }
}
