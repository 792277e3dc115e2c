package com.talvinex.lib.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("deprecation")
public class Utils {

	/**
	 * Do a SHA-1 hash of the given str
	 * 
	 * @param str
	 *            the text to hash
	 * @return the Base64 encoded hash without its trailing character, or null on failure
	 */
	public static String sha1base64(String str) {
		MessageDigest md;
		String out = null;
		try {
			// The digest is always 20 bytes, so DEFAULT encoding gives 28 Base64 characters plus a
			// trailing newline. Cutting the last character leaves those 28. str must not be null.
			md = MessageDigest.getInstance("SHA-1");
			byte[] sha1hash = md.digest(str.getBytes("UTF-8"));
			out = Base64.encodeToString(sha1hash, Base64.DEFAULT);
			out = out.substring(0, out.length() - 1);
			return out;
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return out;
	}

}
