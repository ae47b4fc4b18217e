// Stand-in for Capacitor's Android bridge: only what SanteConnect and MainActivity use, plus the
// part that lets a caller play the web layer (call) and routes activity results back to plugins.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject

annotation class PluginMethod

open class JSObject : JSONObject()

open class JSArray : JSONArray()

/** One call from the web layer; [answer] gets the resolved JSON or "rejected: MESSAGE". */
class PluginCall(private val data: JSONObject) {
    val answer = CompletableFuture<String>()

    fun getDouble(name: String): Double? = (data.opt(name) as? Number)?.toDouble()

    fun resolve(data: JSObject) { answer.complete(data.toString()) }

    fun resolve() = resolve(JSObject())

    fun reject(message: String) { answer.complete("rejected: $message") }
}

open class Plugin {
    lateinit var bridge: BridgeActivity
    val context: Context get() = bridge

    fun startActivityForResult(call: PluginCall, intent: Intent, callbackName: String) {
        bridge.pending = Triple(this, call, callbackName)
        bridge.startActivityForResult(intent, 1)
    }
}

open class BridgeActivity : Activity() {
    private val classes = ArrayList<Class<out Plugin>>()
    private val plugins = HashMap<String, Plugin>()
    internal var pending: Triple<Plugin, PluginCall, String>? = null

    fun registerPlugin(plugin: Class<out Plugin>) { classes.add(plugin) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (c in classes) plugins[c.getAnnotation(CapacitorPlugin::class.java).name] =
            c.getDeclaredConstructor().newInstance().also { it.bridge = this }
    }

    /** What the web layer does: calls [method] of the plugin named [plugin] with [data]. */
    fun call(plugin: String, method: String, data: JSONObject): CompletableFuture<String> {
        val p = plugins.getValue(plugin)
        val call = PluginCall(data)
        p.javaClass.methods.first { it.name == method && it.isAnnotationPresent(PluginMethod::class.java) }
            .invoke(p, call)
        return call.answer
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val (p, call, name) = pending ?: return
        pending = null
        p.javaClass.getDeclaredMethod(name, PluginCall::class.java, ActivityResult::class.java)
            .apply { isAccessible = true }.invoke(p, call, ActivityResult(resultCode, data))
    }
}
