/*
 * Wraps one native media operation held as a long handle. The constructor creates it from a
 * MediaOperationType code. start runs it with a parameter string and reports back through a new
 * bridge around the caller's handler. stop halts it, and finalization destroys the native object
 * when the handle is nonzero.
 */
package com.iqiyi.player.playerutils;

public class MediaOperation {
	public MediaOperation(final int mediaop_type)
	{
		this.mediaop_type = mediaop_type;
		this.native_media_operation_object = native_createMediaOperation(this.mediaop_type);

	}
	
	@Override
	protected void finalize()
	{
		if (this.native_media_operation_object != 0)
			native_destroyMediaOperation(this.native_media_operation_object);
	}

	public void start(final IMediaOperationHandler handler, final String in_params) throws Exception
	{
		// Both arguments are required; if either is null, start throws before reaching native
		// code.
		if (handler == null || in_params == null)
			throw new Exception("start params is null");
		
		native_start(this.native_media_operation_object, in_params, new MediaOperationHandlerBridge(handler));
	}
		
	public void stop()
	{
		native_stop(this.native_media_operation_object);
	}
	
	private int mediaop_type;
	private long native_media_operation_object;
	
	private native long native_createMediaOperation(final int mediaop_type);
	private native void native_destroyMediaOperation(final long native_media_operation_object);
	private native void native_start(final long native_media_operation_object, final String in_params, final MediaOperationHandlerBridge handler_bridge);
	private native void native_stop(final long native_media_operation_object);
}
