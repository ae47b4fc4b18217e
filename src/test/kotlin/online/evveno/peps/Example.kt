package online.evveno.peps

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the web layer: starts the app and calls SanteConnect as a page would, printing each answer
 * and each intent a call started. mvn -q test -Dtest=Example [-Dweights=FILE] [-Dsince=MS]
 * [-Dallow=false] [-Dhc=absent]; FILE holds one weight a line: id,time,offsetSec,kg.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(name: String, data: String = "{}", user: () -> Unit = {}): String {
        val answer = app.call("SanteConnect", name, JSONObject(data))
        user()
        val result = answer.get()
        println("$name -> $result")
        generateSequence { shadowOf(app).nextStartedActivity }
            .forEach { println("  started ${it.action} ${it.data} ${it.`package`}") }
        return result
    }

    @Test fun run() {
        if (System.getProperty("hc") != "absent") {
            val hc = HealthConnectStandIn.install(app.application)
            System.getProperty("weights")?.let { File(it) }?.forEachLine {
                val (id, time, offsetSec, kg) = it.split(",")
                hc.add(id, time.toLong(), offsetSec.toInt(), kg.toDouble())
            }
        }
        val status = JSONObject(call("status"))
        if (status.getString("status") != "ok") { call("openStore"); return }
        if (!status.getBoolean("granted")) {
            call("requestPermission") { HealthConnectStandIn.consent(app, System.getProperty("allow") != "false") }
            call("status")
        }
        call("readWeights", System.getProperty("since")?.let { """{"since":$it}""" } ?: "{}")
        call("openSettings")
    }
}
