/*
 * Serves each GET by reading every row of the PRESIDENT table into an array of President objects,
 * and only then rendering an HTML page from the header, line and footer templates of
 * presidents.stg. init loads the template group and the database credentials once. Every doGet
 * call reuses them and opens its own connection in getPresidents. The footer reports three elapsed
 * times in nanoseconds from the start of the request: until the writer is ready, until the first
 * row is rendered, and until all rows are written. Because the query finishes before the header is
 * printed, the first time already includes the whole load.
 */
package org.dorrator.stream;

import java.io.IOException;
import java.io.InputStreamReader;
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
 * Servlet that loads all rows via JDBC into memory first and then outputs them as HTML.
 * 
 */
public class LocalEjbServlet extends HttpServlet {

	private StringTemplateGroup presidentTemplate;

	/** Database user and password, from the context parameters of the same names in web.xml */
	private String user;
	private String password;

	/**
	 * The template file must be on the classpath at that path; the group is parsed once here and
	 * shared by all requests.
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

		// A failed query ends the request with a ServletException before any byte is written.
		President[] presidents = getPresidents();
		StringTemplate header = presidentTemplate.getInstanceOf("header");

		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
		// This is taken after the full load, so timeByte1 covers the query; if loading takes 80 ms
		// it is about 80,000,000.
		long headerTime = System.nanoTime();

		out.print(header.toString());

		BASE64Encoder base64 = new BASE64Encoder();
		// -1 means the time has not been taken yet. It is set on the first loop pass only, and
		// the footer shows -1 for a table without rows.
		long firstRowTime = -1;

		for (President p : presidents) {
			if (firstRowTime == -1) {
				firstRowTime = System.nanoTime();
			}
			// A fresh instance per row keeps one row's attributes from piling onto the next.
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

		// Closing flushes the buffered writer; without it the page may never reach the response.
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
				// Util.getBytes yields an empty array when the blob cannot be read, so one bad
				// thumbnail does not abort the load.
				p.setThumbnail(Util.getBytes(rs.getBlob("BL_THUMBNAIL")));
				presidents.add(p);
			}

			return presidents.toArray(new President[0]);

		} catch (Exception e) {
			throw new ServletException(e);

		} finally {
			Util.close(connection);
		}
	}
}
