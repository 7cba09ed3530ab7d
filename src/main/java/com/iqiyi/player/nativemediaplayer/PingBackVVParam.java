/*
 * Holds three package-private strings that start empty rather than null.
 */
package com.iqiyi.player.nativemediaplayer;

public class PingBackVVParam {
	String pe = ""; 
	String ce = ""; 
	String de = ""; 
};
