/*
 * Reports device hardware facts, mostly through native calls: CPU core count, clock rate, RAM
 * size, CPU feature flags, hardware name, decoder support and a player version string. Public
 * static wrappers forward to the private natives, and some of them rescale the native value first.
 * The CPU family is read from the platform's Build constants instead of native code. No state is
 * kept between calls.
 */
package com.iqiyi.player.nativemediaplayer;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class CpuInfos {
    private native static int native_GetCpuCount();

    private native static float native_GetCpuFreq();

    private native static int native_GetRamSize();

    private native static int native_GetCpuFeatures();

    private native static boolean native_GetCpuFeaturesNeon();

    private native static boolean native_GetCpuFeaturesVfp();

	private native static String native_GetCpuHardware();

    private native static boolean native_IsAML();

    private native static boolean native_SupportH265();

    private native static String native_GetIQiyiPlayerVersion();

    public static int GetCpuCount() {
        return native_GetCpuCount();
    }

    public static float GetCpuFreq() {
        // A native reading of exactly 0 is reported as 1. Any other reading is divided by 1000000
        // as a float, so 1500000000 becomes 1500.0.
        return native_GetCpuFreq() == 0 ? 1 : native_GetCpuFreq() / 1000000;
    }

    public static int GetRamSize() {
        // Integer division truncates, so a native value of 2047999 becomes 2047.
        return native_GetRamSize() / 1000;
    }

    public static String GetCpuFamily() {
        // Taken from the platform's primary ABI string, not from the native layer.
        return android.os.Build.CPU_ABI;
    }

    public static String GetPlatform() {
        return native_GetCpuHardware();
    }

    public static int GetCpuFeatures() {
        return native_GetCpuFeatures();
    }

    public static boolean ifSupprotNeon() {
        return native_GetCpuFeaturesNeon();
    }

    public static boolean ifSupprotVfp() {
        return native_GetCpuFeaturesVfp();

    }
    
    /**
     * Reads a system property by reflection on the hidden SystemProperties class. defaultValue is
     * returned only when the reflective lookup throws, and every outcome is logged.
     */
    private static String getprop(String key, String defaultValue) {
        String value = defaultValue;
        try 
        {
           Class<?> c = Class.forName("android.os.SystemProperties");
           Method get = c.getMethod("get", String.class, String.class );
           // get is static, so the receiver argument passed to invoke is ignored.
           value = (String)(get.invoke(c, key, "unknown" ));
        } catch (Exception e)
        {
            Log.d("CLog", "get property error, " + e.getMessage());
        }
        Log.d("CLog", "get property, " + key + " = " + value);
        return value;
    }

    public static boolean IsAML() {
        return native_IsAML();
    }

    public static boolean SupportH265() {
        return native_SupportH265();
    }

    public static String GetIQiyiPlayerVersion() {
        return native_GetIQiyiPlayerVersion();
    }
}
