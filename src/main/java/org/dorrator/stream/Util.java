package org.dorrator.stream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Utility methods.
 * 
 */
public final class Util {
	/** Extract bytes from Blob */
	public static byte[] getBytes(Blob blob) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies in 512-byte chunks until read returns -1. Any exception, including a null blob,
		// gives an empty array.
		byte[] buffer = new byte[512];
		int bytesRead = -1;
		try {
			InputStream is = blob.getBinaryStream();
			while (-1 != (bytesRead = is.read(buffer))) {
				baos.write(buffer, 0, bytesRead);
			}
			is.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Close the connection, if one was opened. A failure to close is printed and passed over. */
	public static void close(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
