package com.tordalia.simpleconfig;

/**
 * Stand-in for the simple-config library's shared parameters (the library is not served by a
 * registry): the network being configured, and the remembered passwords' text (see FileOps).
 */
public class SCParams {
	public static String ConnectedSSID;
	public static String ConnectedBSSID;
	public static String ConnectedPasswd;
	public static String PasswdText;
	public static boolean isHiddenSSID;
	public static boolean IsOpenNetwork;
}
