// Stand-in for the device's Health Connect service, a Robolectric shadow of HealthConnectManager:
// holds weight records, answers reads as the service does, and plays the consent screen.
package online.evveno.peps

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions.READ_WEIGHT
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.os.OutcomeReceiver
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(HealthConnectManager::class)
class HealthConnectStandIn {
    private val records = ArrayList<WeightRecord>()

    fun add(id: String, time: Long, offsetSec: Int, kg: Double) {
        val origin = DataOrigin.Builder().setPackageName("stand.in.scale").build()
        records.add(WeightRecord.Builder(Metadata.Builder().setId(id).setDataOrigin(origin).build(),
            Instant.ofEpochMilli(time), Mass.fromGrams(kg * 1000))
            .setZoneOffset(ZoneOffset.ofTotalSeconds(offsetSec)).build())
    }

    /** Held records of the type within the filter, oldest first, a page at a time; the token is an index. */
    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                 receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val app = RuntimeEnvironment.getApplication()
        // This stub requires READ_WEIGHT for every record type, whereas the platform service
        // checks the read permission of the type requested.
        if (app.packageManager.checkPermission(READ_WEIGHT, app.packageName) != PackageManager.PERMISSION_GRANTED) {
            return executor.execute {
                receiver.onError(HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have $READ_WEIGHT"))
            }
        }
        val r = request as ReadRecordsRequestUsingFilters<T>
        val range = r.timeRangeFilter as TimeInstantRangeFilter
        // This stub always sorts oldest first and ignores the request's ascending flag, which the
        // platform service honors.
        val hits = records.filter { r.recordType.isInstance(it) && it.time >= range.startTime && it.time < range.endTime }
            .sortedBy { it.time }
        // Here the page token is a plain index into the sorted hits; the platform's tokens are
        // opaque values that callers only pass back.
        val from = maxOf(r.pageToken, 0).toInt()
        val page = hits.drop(from).take(r.pageSize).map { r.recordType.cast(it) }
        val next = if (from + page.size < hits.size) from + page.size else -1
        executor.execute { receiver.onResult(ReadRecordsResponse(page, next.toLong())) }
    }

    companion object {
        private const val EXTRA = "androidx.activity.result.contract.extra."

        /** Puts Health Connect on the device; without this call it has none. */
        fun install(app: Application): HealthConnectStandIn {
            val hc = ReflectionHelpers.callConstructor(HealthConnectManager::class.java,
                ClassParameter.from(Context::class.java, app), ClassParameter.from(IHealthConnectService::class.java, null))
            Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("healthconnect", hc)
            return Shadow.extract(hc)
        }

        /** The consent screen: the user answers the permission request that [activity] started. */
        fun consent(activity: Activity, allow: Boolean) {
            val request = shadowOf(activity).nextStartedActivityForResult
            val perms = request.intent.getStringArrayExtra(EXTRA + "PERMISSIONS")!!
            shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).apply {
                requestedPermissions = perms
                requestedPermissionsFlags = IntArray(perms.size) { if (allow) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }
            }
            val results = IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra(EXTRA + "PERMISSIONS", perms).putExtra(EXTRA + "PERMISSION_GRANT_RESULTS", results))
        }
    }
}
