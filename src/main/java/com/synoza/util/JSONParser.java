/*
 * Builds a URL-encoded query from the params and sends it in the body for POST, or in the URL for
 * other methods. The whole response body is read into a UTF-8 string. Connecting and reading both
 * use Config.CONNECT_TIMEOUT. An HTTP error status of 400 or above makes getInputStream throw, so
 * callers get an IOException rather than an error body.
 */
package com.synoza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request to the app's server and returns the answer's body as it is. Despite the name,
 * the server answers in XML (see Config.getServerResponse).
 */
public class JSONParser
{

	/**
	 * POST sends the params form-encoded in the body; any other method appends them to the URL.
	 */
	public String makeHttpRequest(String url, String method, HashMap<String, String> params) throws IOException
	{
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			// A null value drops the whole pair, key included, so optional params such as a
			// missing reply text do not appear at all.
			if (param.getValue() == null)
				continue;
			if (query.length() > 0)
				query.append('&');
			// Key and value are both form-encoded; for example, the value "a&b c" becomes a%26b+c.
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		boolean post = "POST".equals(method);
		// Joins with & when the URL already has a query: ...?action=x becomes ...?action=x&k=v.
		if (!post && query.length() > 0)
			url += (url.contains("?") ? "&" : "?") + query;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(Config.CONNECT_TIMEOUT);
			connection.setReadTimeout(Config.CONNECT_TIMEOUT);
			connection.setRequestMethod(method);
			if (post)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies in 4 KB chunks until end of stream and decodes once at the end, so a
				// multibyte character split across two chunks stays intact.
				for (int n; (n = in.read(buffer)) != -1; )
					body.write(buffer, 0, n);
				return body.toString("UTF-8");
			}
		} finally
		{
			// Runs after the body is read and on any failure, releasing the connection either way.
			connection.disconnect();
		}
	}
}
