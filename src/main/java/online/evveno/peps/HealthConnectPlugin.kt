/*
 * Exposes Health Connect to the web layer as the Capacitor plugin SanteConnect, turning each call
 * into a JSON object or a rejection carrying the exception message. Methods that touch Health
 * Connect first check supported() and answer "old" below API level O. Permission requests leave
 * through startActivityForResult and return in permResult. Weight reads run on a new thread
 * because the helper blocks while paging.
 */
package online.evveno.peps

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "SanteConnect")
class HealthConnectPlugin : Plugin() {

    @PluginMethod
    fun status(call: PluginCall) {
        val out = JSObject()
        if (!supported()) { out.put("status", "old"); call.resolve(out); return }
        try {
            out.put("status", HcHelper.status(context))
            // granted is added only when status is "ok", since creating the client would throw
            // otherwise; for "install" the JS side gets no granted key.
            if (out.getString("status") == "ok") out.put("granted", HcHelper.granted(context))
            call.resolve(out)
        } catch (e: Throwable) {
            call.reject(e.message ?: "error")
        }
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        if (!supported()) { call.reject("old"); return }
        try {
            // The string must match the name of the @ActivityCallback method below so that
            // Capacitor can route the result to this call.
            startActivityForResult(call, HcHelper.permissionIntent(context), "permResult")
        } catch (e: Throwable) {
            call.reject(e.message ?: "error")
        }
    }

    @ActivityCallback
    private fun permResult(call: PluginCall?, result: ActivityResult) {
        // With no saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return
        val out = JSObject()
        out.put("granted", HcHelper.parseGranted(result.resultCode, result.data))
        call.resolve(out)
    }

    @PluginMethod
    fun readWeights(call: PluginCall) {
        if (!supported()) { call.reject("old"); return }
        // JS numbers arrive as doubles; a missing since means 0, which reads from the epoch, and
        // toLong drops any fraction, so 1234.9 reads from ms 1234.
        val since = call.getDouble("since") ?: 0.0
        // HcHelper.readWeights blocks with runBlocking until every page is read, so it runs off
        // the call thread, and the call is resolved or rejected from this thread.
        Thread {
            try {
                val data = HcHelper.readWeights(context, since.toLong())
                val arr = JSArray()
                for (r in data) arr.put(JSObject().apply {
                    put("id", r.id); put("time", r.time); put("offsetSec", r.offsetSec); put("kg", r.kg)
                })
                call.resolve(JSObject().apply { put("records", arr) })
            } catch (e: Throwable) {
                call.reject(e.message ?: "error")
            }
        }.start()
    }

    /** Ouvre Health Connect dans le Google Play Store (installation). */
    @PluginMethod
    fun openStore(call: PluginCall) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse(
            "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"
        )).apply {
            setPackage("com.android.vending")
            putExtra("overlay", true)
            putExtra("callerId", context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(market)
        } catch (e: Throwable) {
            // Pas d'app Play Store → repli sur la page web du Play Store.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
        // Resolves once an activity has been started, without knowing whether the user installs
        // anything.
        call.resolve()
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        try {
            // From API level 34 the platform screen opens directly on this app's permissions;
            // older devices get the general Health Connect settings, which are also the fallback
            // if this launch throws.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
            } else {
                Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Throwable) {
            // Filet de secours : écran des réglages Health Connect.
            try {
                context.startActivity(Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                call.resolve()
            } catch (e2: Throwable) {
                call.reject(e2.message ?: "error")
            }
        }
    }

    private fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
