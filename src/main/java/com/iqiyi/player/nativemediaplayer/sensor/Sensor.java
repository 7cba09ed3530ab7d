/*
 * Shares one process-wide head-tracking source among many listeners. initialize must run first to
 * create SensorImpl; until then startListen, stopListen and reset do nothing. The first
 * startListen that starts tracking launches a thread that polls the head view every
 * samplingPeriodMs milliseconds, transposes it, and hands it to every registered listener.
 * Tracking stops once stopListen removes the last listener.
 */
package com.iqiyi.player.nativemediaplayer.sensor;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class Sensor implements ISensor {

    private volatile SensorImpl impl = null;
    private volatile Vector<ISensorDataListener> listenerVector;
    /**
     * Loop condition of the polling thread; clearing it lets the thread exit after its current
     * sleep.
     */
    private volatile boolean isStarted = false;
    /**
     * Sleep between samples, giving at most about 100 polls a second.
     */
    private long samplingPeriodMs = 10;
    private final String TAG = "CLog";
    private static volatile Sensor instance = null;

    private Sensor() {
        listenerVector = new Vector<>();
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static Sensor getInstance() {
        if (instance == null) {
            synchronized (Sensor.class) {
                if (instance == null) {
                    instance = new Sensor();
                }
            }
        }

        return instance;
    }

    /**
     * Returns true only on the first call, and later calls keep the first context. SensorImpl is
     * created even if its tracker class cannot load, in which case startListen fails at
     * startTracking.
     */
    public synchronized boolean initialize(Context context)
    {
        if (null == impl)
        {
            impl = new SensorImpl(context,"com.google.vrtoolkit.cardboard.sensors.HeadTracker");

            return true;
        }

        return false;
    }

    /**
     * 开始监听传感器信息
     * @param listener
     */
    @Override
    public synchronized void startListen(ISensorDataListener listener)
    {
        if (null == impl)
        {
            return;
        }

        Log.d(TAG, "Sensor start");

        // Duplicate registrations are ignored. A listener stays registered even when tracking then
        // fails to start, so a later startListen can retry.
        if(-1 == getListenerIndex(listener))
        {
            listenerVector.add(listener);
        }

        if (isStarted)
        {
            Log.d(TAG, "Sensor is alread started...");
            return;
        }

        if (!impl.startTracking())
        {
            Log.d(TAG, "Sensor start tracking failed!");
            return;
        }

        isStarted = true;

        new Thread()
        {
            public void run()
            {
                ISensorDataListener listener = null;
                // One SensorData is reused for every sample, so listeners get the same object each
                // time and must copy any values they keep.
                SensorData data = new SensorData();

                while (isStarted)
                {
                    impl.getLastHeadView(data.headView, 0);
                    // The tracker overwrites the array each pass, so the transpose is applied to
                    // fresh data only once.
                    data.transpose();

                    synchronized (this)
                    {
                        // Iterating over a snapshot lets listeners be added or removed during the
                        // callbacks.
                        Object[] listeners = listenerVector.toArray();
                        int size = listeners.length;
                        for (int i=0; i<size; i++)
                        {
                            listener = (ISensorDataListener) listeners[i];
                            if(null != listener)
                            {
                                listener.onSensorDataChanged(data);
                            }
                        }
                    }

                    try
                    {
                        // Interruption is only logged; the loop continues while isStarted holds.
                        Thread.sleep(samplingPeriodMs);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 停止监听传感器信息
     * @param listener
     */
    @Override
    public synchronized void stopListen(ISensorDataListener listener)
    {
        if (null == impl)
        {
            return;
        }

        Log.d(TAG, "Sensor stop");

        // Removing an unknown listener has no effect, and tracking stops only when no listeners
        // remain.
        int index = getListenerIndex(listener);
        if (index >= 0)
        {
            listenerVector.remove(index);
        }

        if (0 < listenerVector.size())
        {
            return;
        }

        if (!isStarted)
        {
            Log.d(TAG,"Sensor is not strared yet...");
            return;
        }

        // If stopping fails, isStarted stays true and the polling thread keeps running.
        if (!impl.stopTracking())
        {
            Log.d(TAG, "Sensor stop tracking failed!");
            return;
        }

        isStarted = false;
    }

    private int getListenerIndex(ISensorDataListener listener)
    {
        int size = listenerVector.size();
        ISensorDataListener tmp = null;

        for (int i=0; i<size; i++)
        {
            tmp = listenerVector.get(i);
            // Matches by identity, not by equals.
            if( (null != tmp) && (tmp == listener) )
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public synchronized void reset()
    {
        Log.d(TAG, "Sensor reset");
        if (isStarted && (null != impl))
        {
            impl.resetTracker();
        }
        else
        {
            Log.d(TAG, "Sensor is not strared yet...");
        }
    }
}
