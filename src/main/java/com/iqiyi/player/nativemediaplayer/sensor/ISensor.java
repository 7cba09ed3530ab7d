package com.iqiyi.player.nativemediaplayer.sensor;

/**
 * A listener passed to startListen is removed only by passing the same one to stopListen.
 */
public interface ISensor {
    /**
     * 开始监听传感器信息
     *
     * @param listener
     */
    void startListen(ISensorDataListener listener);

    /**
     * 停止监听传感器信息
     *
     * @param listener
     */
    void stopListen(ISensorDataListener listener);

    /**
     * 强行对齐方向
     */
    void reset();
}
