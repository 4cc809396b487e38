/*
 * Stand-in for the JDK's sun.misc.BASE64Encoder, which is gone since JDK 9. It holds only the
 * method the servlets call and hands the work on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

/**
 * Base64 encoder for the thumbnails the servlets put into data URIs.
 * 
 */
public class BASE64Encoder {
	/** Encodes the bytes as Base64 text */
	public String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
