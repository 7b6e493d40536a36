/*
 * Sends a DELETE through HttpRequest; doDelete sends no body, reports no progress and waits for
 * ever, as its timeout is 0.
 */
package org.aw20.net;

import java.io.OutputStream;
import java.util.Map;

public class HttpDelete extends HttpRequest {

	public HttpDelete( String url ) {
		super( "DELETE", url );
	}

	public static HttpResult doDelete( String url, Map<String, String> requestHeaders, OutputStream outputStream ) throws HttpException {
		return new HttpDelete( url ).execute( requestHeaders, null, outputStream, null, 0 );
	}

}
