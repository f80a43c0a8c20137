/*
 * Left-pads a hex string with zeros to eight digits, then prefixes '#'.
 */
package com.tordabex.util;

public class HexFormatter {

	public static String padToHexColor(String hex){
		int len = 8 - hex.length();
		String padding = "";
		for(int i = 0; i < len; i++){
			padding = padding + "0";
		}
		return "#" + padding + hex;
	}
}
