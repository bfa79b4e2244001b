/*
 * Builds one GET or POST request per call on a new DefaultHttpClient with 10-second connect and
 * read timeouts, and returns the response entity unread. Callers take it whole as UTF-8 text with
 * toString, or as a stream with getStream. Both helpers pass a null entity through as null.
 */
package com.selvarel.chaoke.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the web API: method 2 reads with GET (parameters in the query), 3 writes with POST (form
 * parameters). When the system property "chaoke.server" is set (e.g. http://127.0.0.1:8765), the
 * scheme and host of every URL are replaced by it.
 */
public class HttpService {
	public static final int GET = 2;
	public static final int POST = 3;
	private static final int TIMEOUT = 10000;

	public static HttpEntity getEntity(String url, List<BasicNameValuePair> params, int method)
			throws ConnectTimeoutException, IOException {
		url = serverUrl(url);
		HttpUriRequest request;
		// Any method value other than GET is sent as POST.
		if (method == GET) {
			if (params != null && !params.isEmpty()) {
				// Appends with & when the URL already has a query, so "/v?a=1" plus b=2 gives
				// "/v?a=1&b=2".
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			request = post;
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		return client.execute(request).getEntity();
	}

	public static String toString(HttpEntity entity) throws IOException {
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}

	public static InputStream getStream(HttpEntity entity) throws IOException {
		return entity == null ? null : entity.getContent();
	}

	static String serverUrl(String url) {
		String server = System.getProperty("chaoke.server");
		if (server == null || server.isEmpty()) {
			return url;
		}
		// Only the raw path and query are kept. A server value "S/" with "/api/v?x=1" gives
		// "S/api/v?x=1", because the server's trailing slashes are stripped to avoid a double
		// slash.
		URI uri = URI.create(url);
		String rest = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		return server.replaceAll("/+$", "") + rest;
	}
}
