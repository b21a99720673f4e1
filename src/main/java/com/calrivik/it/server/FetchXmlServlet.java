package com.calrivik.it.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The fetcher page that FetchFromURL calls: answers the content of the URL given in the parameter
 * "url", unchanged, or an error status when it can't be fetched. It refuses (403) a host on an internal
 * address, unless the setting "allowedInternalHosts" (web.xml) names it, and follows no redirect.
 */
public class FetchXmlServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String url = req.getParameter("url");
		try {
			URL target = new URL(url);
			if (isInternalAndNotAllowed(target.getHost())) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Fetching " + url + " is not allowed");
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			// Without this, a public URL could redirect to an internal host that the check above
			// never saw.
			connection.setInstanceFollowRedirects(false);
			int status = connection.getResponseCode();
			if (status != HttpServletResponse.SC_OK) {
				// A status below 400, such as an unfollowed 302, becomes 502; error statuses such
				// as 404 pass through.
				resp.sendError(status < 400 ? HttpServletResponse.SC_BAD_GATEWAY : status, "Fetching " + url + " answered " + status);
				return;
			}
			String contentType = connection.getContentType();
			resp.setContentType(contentType != null ? contentType : "text/xml");
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(resp.getOutputStream());
			}
		} catch (IOException e) {
			// Unknown hosts and refused connections end here too, as 502.
			resp.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Could not fetch " + url + ": " + e);
		}
	}

	private boolean isInternalAndNotAllowed(String host) throws UnknownHostException {
		if (Arrays.asList(getInitParameter("allowedInternalHosts").split(",")).contains(host)) {
			return false;
		}
		// One internal address among all of the host's addresses is enough to refuse it.
		for (InetAddress address : InetAddress.getAllByName(host)) {
			// The last test catches IPv6 unique local addresses (fc00::/7), whose first byte is
			// 0xfc or 0xfd.
			if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
					|| address.isSiteLocalAddress() || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc) {
				return true;
			}
		}
		return false;
	}
}
