/*
 * STAND-IN for the head-tracking sensor library's HeadTracker, a device that these machines lack
 * (see README). SensorImpl loads it by reflection. The head turns about the vertical axis at a
 * steady rate from startTracking, and faces forward again after resetTracker.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;

import java.util.Arrays;

public class HeadTracker {
	private static final double DEGREES_PER_SECOND = 90;
	private long startNanos;
	private long stopNanos;
	private boolean tracking;

	public static HeadTracker createFromContext(Context context) {
		return new HeadTracker();
	}

	public synchronized void startTracking() {
		startNanos = System.nanoTime();
		tracking = true;
	}

	public synchronized void stopTracking() {
		stopNanos = System.nanoTime();
		tracking = false;
	}

	public synchronized void resetTracker() {
		startNanos = tracking ? System.nanoTime() : stopNanos;
	}

	/** The head's rotation about the vertical axis as a 4x4 column-major matrix. */
	public synchronized void getLastHeadView(float[] headView, int offset) {
		long now = tracking ? System.nanoTime() : stopNanos;
		// A fixed turn of 90 degrees a second here; the library reads the device's motion sensors.
		double angle = Math.toRadians(DEGREES_PER_SECOND * (now - startNanos) / 1e9);
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		Arrays.fill(headView, offset, offset + 16, 0f);
		headView[offset] = c;
		headView[offset + 2] = -s;
		headView[offset + 5] = 1f;
		headView[offset + 8] = s;
		headView[offset + 10] = c;
		headView[offset + 15] = 1f;
	}
}
