package org.caltanex.originalengine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class SetupDownload {
	private static final int TIMEOUT_MILLIS = 30_000;

	/**
	 * Opens an https download from host alone. Redirects are not followed, so the answer always
	 * comes from that host.
	 */
	static HttpURLConnection open(String url, String host) throws IOException {
		URL address = new URL(url);
		if (!"https".equals(address.getProtocol()) || !host.equals(address.getHost())) {
			throw new IOException("Refused to download from " + url + ".");
		}
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setInstanceFollowRedirects(false);
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("The download failed (HTTP " + code + ").");
		}
		return connection;
	}
}
