/*
 * Serves each GET by printing the header first and then rendering each PRESIDENT row as soon as
 * the result set yields it, without collecting rows in memory. The connection URL asks the driver
 * for cursor fetches of ten rows, so the result is read in batches while output is produced. init
 * loads the templates and credentials once; doGet opens and closes its own connection. A database
 * failure does not end the request: its stack trace is written into the page, and the footer with
 * its nanosecond timings still follows.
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
 * Servlet to perform JDBC streaming and output as HTML
 * 
 */
public class StreamingServlet extends HttpServlet {

	private StringTemplateGroup presidentTemplate;

	/** Database user and password, from the context parameters of the same names in web.xml */
	private String user;
	private String password;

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

		StringTemplate header = presidentTemplate.getInstanceOf("header");
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
		// This is taken before the query, so timeByte1 here covers only template lookup and writer
		// setup.
		long headerTime = System.nanoTime();

		out.print(header.toString());
		// Stays -1 if the query fails or returns no rows.
		long firstRowTime = -1;

		Connection connection = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			connection = DriverManager
					.getConnection("jdbc:mysql://localhost/mysql?defaultFetchSize=10&useCursorFetch=true", user, password);

			Statement stmt = connection.createStatement();
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			ResultSet rs = stmt.executeQuery("SELECT * FROM PRESIDENT");
			BASE64Encoder base64 = new BASE64Encoder();
			while (rs.next()) {
				if (firstRowTime == -1) {
					firstRowTime = System.nanoTime();
				}
				President p = new President();
				p.setName(rs.getString("TX_NAME"));
				p.setOfficeStart(rs.getDate("DT_OFFICE_ST"));
				p.setOfficeEnd(rs.getDate("DT_OFFICE_END"));
				p.setSummary(rs.getString("TX_SUMMARY"));
				p.setThumbnail(Util.getBytes(rs.getBlob("BL_THUMBNAIL")));
				// A fresh instance per row keeps attributes from piling up across rows.
				StringTemplate line = presidentTemplate.getInstanceOf("line");
				line.setAttribute("president", p);
				line.setAttribute("thumbnail", base64.encode(p.getThumbnail()));
				out.print(line.toString());
			}

		} catch (Exception e) {
			// The header may already be written, so the error goes into the HTML body instead of
			// an error status.
			e.printStackTrace(out);

		} finally {
			Util.close(connection);
		}

		// This is taken after the connection is closed, so timeClose includes closing it.
		long endTime = System.nanoTime();

		StringTemplate footer = presidentTemplate.getInstanceOf("footer");
		footer.setAttribute("timeByte1", headerTime - startTime);
		footer.setAttribute("timeRow1", firstRowTime == -1 ? -1 : firstRowTime - startTime);
		footer.setAttribute("timeClose", endTime - startTime);

		out.print(footer.toString());

		out.close();

	}
}
