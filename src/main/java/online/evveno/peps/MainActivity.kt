package online.evveno.peps

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's activity: registers SanteConnect with the Capacitor bridge. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(HealthConnectPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
