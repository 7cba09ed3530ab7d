/*
 * Receives each head-view sample pushed by Sensor's polling thread.
 */
package com.iqiyi.player.nativemediaplayer.sensor;

public interface ISensorDataListener {
    /**
     * 当传感器数据发生变化时
     *
     * @param data
     */
    void onSensorDataChanged(SensorData data);
}
