/*
 * Checks the president pages end to end against local MySQL and the server on port 8080: setup
 * empties PRESIDENT and reruns the loader, one test checks the rows directly, and the rest fetch
 * /stream, /local and /remote and match the HTML to the table. Two tests change the shared table,
 * adding a row or renaming it, and undo it in finally blocks so the others still see exactly the
 * loaded rows.
 */
package org.dorrator.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.dorrator.stream.loader.DataLoader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads PRESIDENT with DataLoader on an emptied table, then reads each page from the Jetty that
 * the build starts around the integration tests, as mvn jetty:run serves it.
 * 
 */
public class PresidentIT {

	private static final String DB = "jdbc:mysql://localhost/mysql?user=root&password=PASSWORD";

	@BeforeClass
	public static void load() throws Exception {
		Connection connection = DriverManager.getConnection(DB);
		// Emptying first makes the counts below exact even after earlier runs left rows behind.
		connection.createStatement().executeUpdate("DELETE FROM PRESIDENT");
		connection.close();
		DataLoader.main(new String[0]);
	}

	@Test
	public void loaderInsertsEveryTermWithItsThumbnail() throws Exception {
		Connection connection = DriverManager.getConnection(DB);
		ResultSet rs = connection.createStatement().executeQuery(
				"SELECT COUNT(*), COUNT(DISTINCT NM_TERM), MIN(NM_TERM), MAX(NM_TERM), SUM(LENGTH(BL_THUMBNAIL) > 0) FROM PRESIDENT");
		rs.next();
		for (int column = 1; column <= 5; column++) {
			// Column 3 is the lowest term and must be 1; the rest must be 43, which with 43
			// distinct terms means terms 1 to 43 each appear once, all with a non-empty thumbnail.
			assertEquals(column == 3 ? 1 : 43, rs.getInt(column));
		}
		connection.close();
	}

	@Test
	public void streamShowsEveryRow() throws Exception {
		assertPage("/stream");
	}

	@Test
	public void localShowsEveryRow() throws Exception {
		assertPage("/local");
	}

	@Test
	public void remoteShowsEveryRow() throws Exception {
		assertPage("/remote");
	}

	@Test
	public void rowWithoutThumbnailStillRenders() throws Exception {
		Connection connection = DriverManager.getConnection(DB);
		PreparedStatement insert = connection.prepareStatement(
				"INSERT INTO PRESIDENT (TX_NAME, NM_TERM, BL_THUMBNAIL) VALUES (?, ?, ?)");
		insert.setString(1, "No Thumbnail");
		// Term 44 lies past the loaded terms, so the delete below removes only this row.
		insert.setInt(2, 44);
		insert.setNull(3, Types.BLOB);
		insert.executeUpdate();
		try {
			assertTrue(get("/remote").contains("<img src=\"data:image/jpeg;base64,\"></td><td>No Thumbnail</td>"));
		} finally {
			PreparedStatement delete = connection.prepareStatement("DELETE FROM PRESIDENT WHERE NM_TERM = ?");
			delete.setInt(1, 44);
			delete.executeUpdate();
			connection.close();
		}
	}

	@Test
	public void failedQueryClosesItsConnection() throws Exception {
		Connection connection = DriverManager.getConnection(DB);
		Statement stmt = connection.createStatement();
		// With the table renamed every servlet query fails, which exercises their error paths.
		stmt.executeUpdate("RENAME TABLE PRESIDENT TO PRESIDENT_MOVED");
		try {
			int before = connections(stmt);
			for (String path : new String[] { "/stream", "/local", "/remote" }) {
				((HttpURLConnection) new URL("http://localhost:8080" + path).openConnection()).getResponseCode();
			}
			// The server counts a closed connection out shortly after the client closes it.
			for (int i = 0; i < 20 && connections(stmt) > before; i++) {
				Thread.sleep(100);
			}
			// Equal counts mean each failing page gave back its database connection within the 2 s
			// of polling.
			assertEquals(before, connections(stmt));
		} finally {
			stmt.executeUpdate("RENAME TABLE PRESIDENT_MOVED TO PRESIDENT");
			connection.close();
		}
	}

	private static int connections(Statement stmt) throws Exception {
		ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST");
		rs.next();
		return rs.getInt(1);
	}

	/** Checks that the page holds every row in term order, each with a thumbnail, and the footer */
	private static void assertPage(String path) throws Exception {
		String page = get(path);
		int at = 0;
		for (String name : names()) {
			// A missing name gives -1 and fails; stepping past each match makes the next search
			// start later, so the names must appear in term order.
			at = page.indexOf("<td>" + name + "</td>", at);
			assertTrue(path + " misses " + name, at > 0);
			at++;
		}
		// Splitting on the data URI prefix yields one more piece than matches, so 43 means one
		// non-empty JPEG image per loaded row.
		assertEquals(43, page.split("<img src=\"data:image/jpeg;base64,/9j/").length - 1);
		assertTrue(page.contains("<td>Jimmy Carter</td><td>1977-01-20</td><td>1981-01-20</td>"));
		assertTrue(page.contains("<td>Ronald Reagan</td><td>1981-01-20</td><td>1989-01-20</td>"));
		// (?s) lets .* cross line breaks, so only the end of the page is pinned: three timings and
		// the closing tags.
		assertTrue(page, page.matches("(?s).*</table>\n<p>Time to first byte: \\d+ ns</p>\n"
				+ "<p>Time to first row: \\d+ ns</p>\n<p>Time to close: \\d+ ns</p>\n</body>\n</html>\n"));
	}

	private static List<String> names() throws Exception {
		Connection connection = DriverManager.getConnection(DB);
		ResultSet rs = connection.createStatement().executeQuery("SELECT TX_NAME FROM PRESIDENT ORDER BY NM_TERM");
		List<String> names = new ArrayList<String>();
		while (rs.next()) {
			names.add(rs.getString(1));
		}
		connection.close();
		assertEquals(43, names.size());
		return names;
	}

	private static String get(String path) throws Exception {
		// openStream throws on an error status, so a failing page ends the test here.
		InputStream in = new URL("http://localhost:8080" + path).openStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			page.write(buffer, 0, n);
		}
		in.close();
		return page.toString("UTF-8");
	}
}
