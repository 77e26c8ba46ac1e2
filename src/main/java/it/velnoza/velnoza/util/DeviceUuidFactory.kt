package it.velnoza.velnoza.util

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * DeviceUuidFactory: Generate a unique Application identifier (UUID) for
 * User's devices.
 *
 */
class DeviceUuidFactory
/**
 * **Constructor**: Initialize the static [deviceUuid]
 * to have a unique ID for the Device.
 */
(ctx: Context) {
    private val TAG = "DeviceUuidFactory"

    // Double-checked locking: the outer test skips the lock once the value is set, the inner test
    // stops two threads that both passed the outer test from computing it twice. The @Volatile
    // field makes the published value visible to other threads.
    init {
        if (deviceUuid == null) {
            synchronized(DeviceUuidFactory::class.java) {
                if (deviceUuid == null) {
                    val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                    Log.v(TAG, "-- uuid from Secure.ANDROID_ID")
                    // The listed value is shared by many devices, so it cannot identify one; that
                    // case falls back to the telephony id.
                    if (ANDROID_ID_PROBLEM_HTC_ONEX != androidId) {
                        // The name-based UUID is deterministic, so the same ANDROID_ID always
                        // yields the same UUID. A null ANDROID_ID throws here.
                        deviceUuid = UUID.nameUUIDFromBytes(androidId!!.toByteArray(StandardCharsets.UTF_8))
                        Log.v(TAG, "-- uuid equal to 9774d56d682e549c")
                    } else {
                        // Known duplicated ANDROID_ID: fall back to the telephony device id
                        val deviceId = (ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                        // A null telephony id throws here and leaves the shared UUID unset.
                        deviceUuid = UUID.nameUUIDFromBytes(deviceId!!.toByteArray(StandardCharsets.UTF_8))
                        Log.v(TAG, "-- uuid from TelephonyManager")
                    }
                }
            }
        }
    }

    fun getDeviceUuidAsString(): String? {
        // Returns null until a constructor has set the shared UUID.
        val deviceId = deviceUuid?.toString()
        Log.v(TAG, "-- DeviceId: $deviceId")
        return deviceId
    }

    fun getDeviceUuidAsString16(): String {
        // The UUID string is 36 characters with hyphens, so the first 16 are the first 8 hex
        // digits, a hyphen, 4 more digits, a hyphen and 2 digits. Throws if no instance has been
        // built yet.
        val deviceIdTotal = deviceUuid!!.toString()
        val deviceId = deviceIdTotal.substring(0, 16)
        Log.v(TAG, "-- DeviceId16: $deviceId($deviceIdTotal)")
        return deviceId
    }

    companion object {
        /**
         * Unique ID of the Device, shared by all the instances.
         */
        @Volatile
        var deviceUuid: UUID? = null
            /**
             * The setter is hidden from callers, so the value comes only from the constructor.
             */
            protected set

        private const val ANDROID_ID_PROBLEM_HTC_ONEX = "9774d56d682e549c"
    }
}
