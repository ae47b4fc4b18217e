/*
 * Wraps the Health Connect client so the plugin only exchanges strings, booleans, intents and
 * HcWeight values. Callers check status first and use the other functions only after it returns
 * "ok", because creating the client fails when the provider is absent. The permission intent and
 * its result parser share PERMS, so a grant is judged against exactly the requested set.
 */
package online.evveno.peps

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * Pont entre le plugin Capacitor et la librairie Health Connect (aucun type de la
 * lib ne remonte côté JS — le JS ne voit que des booléens / des JSON).
 *
 * Sans SDK Health Connect présent, `HealthConnectClient.getOrCreate` lève.
 * On vérifie donc SDK_STATUS d'abord.
 */
object HcHelper {

    private const val PROVIDER = "com.google.android.apps.healthdata" // Health Connect

    /**
     * Only weight read access is requested, and every grant check requires the whole set, so
     * adding a permission here makes an earlier partial grant count as not granted.
     */
    private val PERMS = setOf(
        HealthPermission.getReadPermission(WeightRecord::class),
    )

    /** 'ok' | 'install' | 'old' */
    fun status(ctx: Context): String = when (HealthConnectClient.getSdkStatus(ctx, PROVIDER)) {
        // Available gives "ok" and a required provider update gives "install"; any other status
        // gives "old" below API level P and "install" from P on.
        HealthConnectClient.SDK_AVAILABLE -> "ok"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "install"
        else -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) "old" else "install"
    }

    /** true si on a tout le scope Weight (READ). */
    fun granted(ctx: Context): Boolean = runBlocking {
        // Blocks the caller until the granted set is fetched; the plugin calls this only after
        // status returned "ok".
        val c = HealthConnectClient.getOrCreate(ctx)
        c.permissionController.getGrantedPermissions().containsAll(PERMS)
    }

    /** Intent à lancer via ActivityResult pour la boîte système de consentement. */
    fun permissionIntent(ctx: Context): Intent {
        val contract =
            PermissionController.createRequestPermissionResultContract(PROVIDER)
        return contract.createIntent(ctx, PERMS)
    }

    /** Pour parser l'ActivityResult dans le callback du plugin. */
    fun parseGranted(resultCode: Int, data: Intent?): Boolean {
        val contract =
            PermissionController.createRequestPermissionResultContract(PROVIDER)
        val granted = contract.parseResult(resultCode, data)
        // Anything short of the full PERMS set, including an empty result, returns false.
        return granted.containsAll(PERMS)
    }

    /**
     * Tous les WeightRecord depuis [sinceMs] (epoch ms), avec pagination interne.
     */
    fun readWeights(ctx: Context, sinceMs: Long): List<HcWeight> = runBlocking {
        val c = HealthConnectClient.getOrCreate(ctx)
        val out = ArrayList<HcWeight>()
        var pageToken: String? = null
        // Sécurité : limite dure sur le nombre d'enregistrements lus
        val maxRecords = 5000
        // The loop ends when a response carries no page token; the 5000 cap is tested only after a
        // whole page is appended, so the result can exceed 5000 by up to one page.
        do {
            val response = c.readRecords(
                ReadRecordsRequest(
                    recordType = WeightRecord::class,
                    timeRangeFilter = TimeRangeFilter.after(Instant.ofEpochMilli(sinceMs)),
                    pageToken = pageToken,
                ),
            )
            for (r in response.records) {
                // A record without a zone offset gets offsetSec 0, which cannot be told apart from
                // a real UTC offset.
                out.add(HcWeight(
                    id = r.metadata.id,
                    time = r.time.toEpochMilli(),
                    offsetSec = r.zoneOffset?.totalSeconds ?: 0,
                    kg = r.weight.inKilograms,
                ))
            }
            pageToken = response.pageToken
        } while (pageToken != null && out.size < maxRecords)
        out
    }
}
