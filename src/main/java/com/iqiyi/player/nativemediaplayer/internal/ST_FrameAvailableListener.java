/*
 * Forwards each SurfaceTexture frame-available event to native code with the stream id fixed at
 * construction. The synchronized wrapper serializes these native calls per listener instance.
 */
package com.iqiyi.player.nativemediaplayer.internal;

import android.graphics.SurfaceTexture;

public class ST_FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener
{
    private final long m_id;//   用来标识对应的SREAM

    public ST_FrameAvailableListener(long id)
    {
        m_id = id;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        signalNewFrame(surfaceTexture);
    }

    private synchronized void signalNewFrame(SurfaceTexture surfaceTexture)
    {
        _onFrameAvailable(surfaceTexture, m_id);
    }

    native void _onFrameAvailable(SurfaceTexture surfaceTexture, long id);
}
