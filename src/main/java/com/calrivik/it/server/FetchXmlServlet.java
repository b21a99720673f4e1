package com.calrivik.it.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The fetcher page that FetchFromURL calls: answers the content of the URL given in the parameter
 * "url", unchanged, or an error status when it can't be fetched.
 */
public class FetchXmlServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String url = req.getParameter("url");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			int status = connection.getResponseCode();
			if (status != HttpServletResponse.SC_OK) {
				resp.sendError(status < 400 ? HttpServletResponse.SC_BAD_GATEWAY : status, "Fetching " + url + " answered " + status);
				return;
			}
			String contentType = connection.getContentType();
			resp.setContentType(contentType != null ? contentType : "text/xml");
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(resp.getOutputStream());
			}
		} catch (IOException e) {
			resp.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Could not fetch " + url + ": " + e);
		}
	}
}
