/*
 * Sends a GET through HttpRequest; doGet hands its arguments straight to execute, so a non-null
 * inputStream goes out as a body sized by the Content-Length header.
 */
package org.aw20.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class HttpGet extends HttpRequest {

	public HttpGet( String url ) {
		super( "GET", url );
	}

	public static HttpResult doGet( String url, Map<String, String> requestHeaders, InputStream inputStream, OutputStream outputStream, ProgressListener progressListener, int timeoutMilliseconds ) throws HttpException {
		return new HttpGet( url ).execute( requestHeaders, inputStream, outputStream, progressListener, timeoutMilliseconds );
	}

}
