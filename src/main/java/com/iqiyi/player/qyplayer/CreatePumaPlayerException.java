package com.iqiyi.player.qyplayer;

/**
 * Thrown by the PumaPlayer constructor when the platform is not allowed to create a player.
 */
public class CreatePumaPlayerException extends Exception {
	/**
	 * The message is the only detail carried, and no cause is chained.
	 */
	public CreatePumaPlayerException(String message) {
		super(message);
	}
}
