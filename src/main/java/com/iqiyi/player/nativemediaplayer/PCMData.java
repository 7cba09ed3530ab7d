/*
 * Copies length bytes out of a ByteBuffer into its own array; mBuffer stays null when length is
 * not positive.
 */
package com.iqiyi.player.nativemediaplayer;

import java.nio.ByteBuffer;

public class PCMData {
	public PCMData(ByteBuffer buf, int length) {
		mLength = length;
		if(mLength > 0) {
			mBuffer = new byte[mLength];			
			// Reads mBuffer.length bytes from the buffer's current position and advances it; with
			// fewer remaining, ByteBuffer.get throws BufferUnderflowException.
			buf.get(mBuffer);
		}
	}

	byte[] mBuffer;
	int mLength;
}
