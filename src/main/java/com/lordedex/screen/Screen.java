package com.lordedex.screen;

/**
 * Screens of the app, each identified by a fixed integer code.
 */
public enum Screen {
	
	// do not modify the integer values!
	INTRO(0),
	
	ACCOUNT_PICKER(1),
	
	LORDEDEX(2),
	AIMFETCH(3),
	AIMPAIR(4),

	MEDIA_PLAYER(5),
	AUDIO_PLAYER(6),
	
	CAMERA(7),
	RECORDER(8),
	CAMCORDER(9),

	SIDA(10),
	PONG(11),
	CARD(12),
	UNITY(13),

	SHARE_FILE(14),
	DOWNLOAD_FILE(15)
	;
	
	/**
	 * This code is kept apart from ordinal(). PongActivity passes PONG's value 11 to the service.
	 */
	private final int code;

	private Screen(int code) { this.code = code; }
	
	public int getCode() { return code; }

}
