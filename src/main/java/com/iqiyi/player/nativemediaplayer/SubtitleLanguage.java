/*
 * Enum of subtitle languages, each holding the int code that getValue returns and getObjectByValue
 * accepts, with SL_Null at -1 meaning no language. Codes 0 to 12 map one-to-one to the other
 * constants, including the paired Chinese-plus-other entries from 8 up.
 */
package com.iqiyi.player.nativemediaplayer;

public enum SubtitleLanguage {
	SL_Null(-1), 
	SL_Default(0),
	SL_Chinese(1), 
	SL_Traditional(2),
	SL_English(3),
	SL_Korean(4),
	SL_Japanese(5),
	SL_French(6),
	SL_Russian(7),
	SL_ChineseAndEnglish(8),
	SL_ChineseAndKorean(9),
	SL_ChineseAndJapanese(10),
	SL_ChineseAndFrench(11),
	SL_ChineseAndRussian(12),	
	;
	private final int value;
	public int getValue() {
		return value;
	}
	private SubtitleLanguage(int value) {
		this.value = value;
	}

	/**
	 * get object by value, SL_Null if no language matches
	 */
	public static SubtitleLanguage getObjectByValue(int value) {
		// Starts at SL_Null so any code without a case falls through to it; for example, 3 gives
		// SL_English, while 13 and -1 both give SL_Null, so SL_Null round-trips through its own
		// value.
		SubtitleLanguage object = SL_Null;
		switch (value) {
		case 0: {
	        object = SL_Default;
			break;
		}
		case 1: {
	        object = SL_Chinese;
			break;
		}
		case 2: {
	        object = SL_Traditional;
			break;
		}
		case 3: {
	        object = SL_English;
			break;
		}
		case 4: {
	        object = SL_Korean;
			break;
		}
		case 5: {
	        object = SL_Japanese;
			break;
		}
		case 6: {
	        object = SL_French;
			break;
		}
		case 7: {
	        object = SL_Russian;			
			break;
		}
		case 8: {
	        object = SL_ChineseAndEnglish;
			break;
		}
		case 9: {
	        object = SL_ChineseAndKorean;
			break;
		}
		case 10: {
	        object = SL_ChineseAndJapanese;
			break;
		}
		case 11: {
	        object = SL_ChineseAndFrench;
			break;
		}
		case 12: {
			object = SL_ChineseAndRussian;
			break;
		}
		default:
			break;
		}
		return object;
	}
}
