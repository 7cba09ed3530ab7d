/*
 * Receives MediaOperation events through the bridge: error text, float progress, completion text.
 */
package com.iqiyi.player.playerutils;

public interface IMediaOperationHandler {
	void OnError(final String out_result);
	void OnProgress(final float progress);
	void OnComplete(final String out_result);
}
