/*
 * Drives a head-tracker class, named by the caller, entirely through reflection. The constructor
 * loads that class from the app's own APK path and creates the tracker through its static
 * createFromContext method. Each other method looks up the tracker's method of the same name and
 * invokes it. If loading fails, tracker stays null and every call does nothing, with startTracking
 * and stopTracking returning false.
 */
package com.iqiyi.player.nativemediaplayer.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

public class SensorImpl {

    private Object tracker = null;

    public SensorImpl(Context context, String classPath)
    {
        try
        {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            String path = pm.getApplicationInfo(packageName, 0).sourceDir;

            // The app's class loader is the parent, so a class it can already load is taken from
            // it first.
            PathClassLoader pathClassLoader = new PathClassLoader(path, context.getClassLoader());
            Class<?> objClass = pathClassLoader.loadClass(classPath);

            Method method= objClass.getDeclaredMethod("createFromContext", Context.class);
            method.setAccessible(true);
            // For a static method the receiver argument is ignored, so passing the Class object
            // works.
            tracker = method.invoke(objClass, context);
            pathClassLoader = null;
        }
        catch (Exception e)
        {
            tracker = null;
            Log.d("CLog", "Load cardboard.jar failed, can not use sensor...");
        }
    }
    public boolean startTracking()
    {
        if(null != tracker)
        {
            try {
                // getDeclaredMethod finds only methods declared on the tracker's runtime class
                // itself, not inherited ones.
                Method method = tracker.getClass().getDeclaredMethod("startTracking");
                method.invoke(tracker);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    public boolean stopTracking()
    {
        if(null != tracker)
        {
            try {
                Method method = tracker.getClass().getDeclaredMethod("stopTracking");
                method.invoke(tracker);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    public void resetTracker()
    {
        if (null != tracker)
        {
            try {
                Method method = tracker.getClass().getDeclaredMethod("resetTracker");
                method.invoke(tracker);
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    public void getLastHeadView(float[] headView, int offset)
    {
        if (null != tracker)
        {
            try {
                Method method = tracker.getClass().getDeclaredMethod("getLastHeadView",float[].class, int.class);
                // The tracker writes into the caller's array from offset. Errors are printed and
                // swallowed, so callers cannot tell a failed read from an unchanged view.
                method.invoke(tracker, headView, offset);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
