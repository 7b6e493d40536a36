/*
 * Sends a HEAD through HttpRequest; doHead hands its arguments straight to execute, and as a HEAD
 * answer has no body, its output stream and listener get no bytes.
 */
package org.aw20.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class HttpHead extends HttpRequest {

	public HttpHead( String url ) {
		super( "HEAD", url );
	}

	public static HttpResult doHead( String url, Map<String, String> requestHeaders, InputStream inputStream, OutputStream outputStream, ProgressListener progressListener, int timeoutMilliseconds ) throws HttpException {
		return new HttpHead( url ).execute( requestHeaders, inputStream, outputStream, progressListener, timeoutMilliseconds );
	}

}
