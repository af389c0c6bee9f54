/*
 * Fetches a MAS action with Apache HttpClient's GET, turning every non-200 status and every
 * exception into the string "error".
 */
package com.lansavo.app.util;

import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	public static String MAS_SERVER = "http://localhost:8080";

	public static String MAS_PATH = "mas";

	/** GETs MAS_SERVER/MAS_PATH/action and returns the body, or "error" */
	public static String httpGet(String action) {
		try {
			URL url = new URL(MAS_SERVER + "/" + MAS_PATH + "/" + action);
			// the query may come unencoded: the multi-argument URI quotes it
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), null);
			// A new DefaultHttpClient is made on each call.
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(uri.toASCIIString()));
			if (response.getStatusLine().getStatusCode() != 200) {
				return "error";
			}
			// utf-8 is used only when the response declares no charset.
			return EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (Exception e) {
			return "error";
		}
	}
}
