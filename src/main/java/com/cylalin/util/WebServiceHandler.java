/*
 * Sends one HTTP request through HttpURLConnection and returns the response body decoded as UTF-8.
 * The parameters are form-encoded once and then go into the query string for GET or the request
 * body for POST. Only a 200 response yields a body.
 */
package com.cylalin.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class WebServiceHandler {

	public final static int GET = 1;
	public final static int POST = 2;

	public String makeServiceCall(String url, int method) {
		return makeServiceCall(url, method, null);
	}

	/**
	 * Makes the call and returns the body of the answer, or null on failure.
	 */
	public String makeServiceCall(String url, int method,
			List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (NameValuePair pair : params) {
					if (form.length() > 0) {
						form.append('&');
					}
					// Names and values are URL-encoded in UTF-8 and joined as a=1&b=2.
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
				}
			}
			if (method == GET && form.length() > 0) {
				// An existing query is extended: a?x=1 with k=v becomes a?x=1&k=v.
				url += (url.contains("?") ? "&" : "?") + form;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any method value other than POST keeps the connection's default GET. For POST the
			// form is the body, which is empty when there are no parameters.
			if (method == POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Every other status, 201 and 204 included, gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, including a bad URL, is logged with the URL and gives null.
			Log.e("WebServiceHandler", "makeServiceCall " + url, e);
			return null;
		} finally {
			// Runs on success, failure and early return alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
