/*
 * Gives two kinds of device id: one reads the platform ANDROID_ID setting, the other makes a
 * random UUID once and stores it through SpfUtils under "device_id".
 */
package api.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class DeviceUtil {

    @SuppressLint("HardwareIds")
    public static String generateUniqueDeviceId(Context context) {
        String deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("generateUniqueDeviceId", deviceId);
        return deviceId;
    }

    public static String generateUniqueDeviceIdCustom(Context context){
        String deviceId = SpfUtils.getString("device_id", "");
        // The stored default is "", so an empty value means no id has been saved yet. Later calls
        // return the saved UUID until the preferences are cleared.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            SpfUtils.putString("device_id", deviceId);
        }
        Log.d("generateUniqueDeviceId", deviceId);
        return deviceId;
    }
}
