/*
 * The answer to one request: status, body and headers, for error codes as for success.
 */
package org.aw20.net;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class HttpResult {

	private int responseCode;
	private byte[] body;
	private Map<String, List<String>> headerFields;

	public HttpResult( int responseCode, byte[] body, Map<String, List<String>> headerFields ) {
		this.responseCode = responseCode;
		this.body = body;
		this.headerFields = headerFields;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Empty when the body went to the request's OutputStream.
	 */
	public byte[] getBody() {
		return body;
	}

	public String getBodyAsString() {
		return new String( body, StandardCharsets.UTF_8 );
	}

	/**
	 * As HttpURLConnection gives them: the status line stands under a null name.
	 */
	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}

}
