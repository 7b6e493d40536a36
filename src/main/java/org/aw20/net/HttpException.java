/*
 * Thrown when a request gets no answer, e.g. a refused connection. An answer with an error code
 * is an HttpResult instead.
 */
package org.aw20.net;

import java.io.IOException;

public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;

	public HttpException( IOException cause ) {
		super( cause );
	}

}
