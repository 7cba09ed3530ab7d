/*
 * Turns native callbacks into IMediaOperationHandler calls. Native code calls OnNativeCallback
 * with an id from MediaOperationHandlerID and a boxed value, and ids that match no case are
 * ignored. The static helpers box floats and build ARGB bitmaps for native code.
 */
package com.iqiyi.player.playerutils;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

// Called from native code. Native code will use this class.

public class MediaOperationHandlerBridge {
	public MediaOperationHandlerBridge(final IMediaOperationHandler handler)
	{
		this.callback = handler;	
		Log.v("CLog", "MediaOperationHandlerBridge: " + handler); 
	}
	
	public void OnNativeCallback(final int handler_id, final Object param)
	{
		switch (handler_id)
		{
		case MediaOperationHandlerID.OnError:
			Log.v("CLog", "OnNativeCallback(), OnError"); 
			this.callback.OnError((String)param);
			break;
			
		case MediaOperationHandlerID.OnProgress:
			// param must be a Float, which is what floatToObject produces; a null or any other
			// type throws here.
			this.callback.OnProgress((Float)param);
			break;
		case MediaOperationHandlerID.OnComplete:
			Log.v("CLog", "OnNativeCallback(), OnComplete: param=" + param); 
			this.callback.OnComplete((String)param);
		default:
			break;
		}
	}
	
	// Helpers used by native code to box values and build bitmaps
	protected static Object floatToObject(final float value)
	{
		return value;
	}
	
	protected static Object createBitmapFromByteArray(final int width, final int height, final byte[] byteArray) 
    { 
        Bitmap stitchBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
        // byteArray needs at least width*height*4 bytes, for example 16 bytes for 2x2, or the copy
        // throws.
        stitchBmp.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray)); 
        return stitchBmp; 
    }
	
	private IMediaOperationHandler callback;
}
