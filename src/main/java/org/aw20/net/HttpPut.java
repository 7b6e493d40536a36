package org.aw20.net;

public class HttpPut extends HttpRequest {

	/**
	 * Sends the input stream, or an empty body when none is set.
	 */
	public HttpPut( String url ) {
		super( "PUT", url );
	}

}
