/*
 * Serves each GET like the in-memory variant, but after reading every PRESIDENT row it passes the
 * array through a Java serialization round trip and renders the deserialized copy. init loads the
 * template group and credentials once. doGet calls getPresidents, which queries, closes the
 * connection, then writes the array to a byte buffer and reads it back. The footer's three
 * nanosecond timings, all measured from request start, therefore include both the query and the
 * copy in the time before the header is printed. An empty table still renders header and footer,
 * with -1 as the first-row time.
 */
package org.dorrator.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;

import sun.misc.BASE64Encoder;

/**
 * Servlet that loads all rows via JDBC into memory, copies them through Java serialization
 * and then outputs them as HTML.
 * 
 */
public class RemoteEjbServlet extends HttpServlet {

	private StringTemplateGroup presidentTemplate;

	/** Database user and password, from the context parameters of the same names in web.xml */
	private String user;
	private String password;

	/**
	 * The template resource must exist at that classpath path; the parsed group is shared by every
	 * request.
	 */
	public void init(ServletConfig config) throws ServletException {
		InputStreamReader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(
				"org/dorrator/stream/template/presidents.stg"));
		presidentTemplate = new StringTemplateGroup(in, DefaultTemplateLexer.class);
		user = config.getServletContext().getInitParameter("user");
		password = config.getServletContext().getInitParameter("password");
	}

	@SuppressWarnings("restriction")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		long startTime = System.nanoTime();

		President[] presidents = getPresidents();
		StringTemplate header = presidentTemplate.getInstanceOf("header");

		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
		// This is taken after load and copy, so timeByte1 measures both.
		long headerTime = System.nanoTime();

		out.print(header.toString());

		BASE64Encoder base64 = new BASE64Encoder();
		// Stays -1 when the array is empty; the footer then shows -1 for the first row.
		long firstRowTime = -1;

		for (President p : presidents) {
			if (firstRowTime == -1) {
				firstRowTime = System.nanoTime();
			}
			// A new instance per row keeps attributes of earlier rows out of this one.
			StringTemplate line = presidentTemplate.getInstanceOf("line");
			line.setAttribute("president", p);
			line.setAttribute("thumbnail", base64.encode(p.getThumbnail()));
			out.print(line.toString());
		}

		long endTime = System.nanoTime();

		StringTemplate footer = presidentTemplate.getInstanceOf("footer");
		footer.setAttribute("timeByte1", headerTime - startTime);
		footer.setAttribute("timeRow1", firstRowTime == -1 ? -1 : firstRowTime - startTime);
		footer.setAttribute("timeClose", endTime - startTime);

		out.print(footer.toString());

		out.close();

	}

	private President[] getPresidents() throws ServletException {
		ArrayList<President> presidents = new ArrayList<President>();

		Connection connection = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			connection = DriverManager
					.getConnection("jdbc:mysql://localhost/mysql?defaultFetchSize=10&useCursorFetch=true", user, password);

			Statement stmt = connection.createStatement();
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			ResultSet rs = stmt.executeQuery("SELECT * FROM PRESIDENT");
			while (rs.next()) {
				President p = new President();
				p.setName(rs.getString("TX_NAME"));
				p.setOfficeStart(rs.getDate("DT_OFFICE_ST"));
				p.setOfficeEnd(rs.getDate("DT_OFFICE_END"));
				p.setSummary(rs.getString("TX_SUMMARY"));
				p.setThumbnail(Util.getBytes(rs.getBlob("BL_THUMBNAIL")));
				presidents.add(p);
			}

			// The connection is closed before copying so it is not held during serialization; the
			// later close in finally is a no-op on a closed connection.
			connection.close();

			President[] ssPresidents = presidents.toArray(new President[0]);

			// Serialize and deserialize the array to obtain a copy
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// President and every field it holds must be serializable. Otherwise writeObject
			// throws and the request fails.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(ssPresidents);
			// Closing flushes the object stream so the byte array holds the complete array.
			oos.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			// The result is a new array of new President objects, distinct from those built from
			// the rows.
			ssPresidents = (President[]) ois.readObject();
			return ssPresidents;

		} catch (Exception e) {
			// IO, class-loading and SQL failures alike surface as a ServletException before any
			// output.
			throw new ServletException(e);

		} finally {
			Util.close(connection);
		}
	}
}
