/*
 * Subclass of S3Exception that only passes a message or cause to its parent.
 */
package org.aw20.amazon;

public class S3ConnectException extends S3Exception {

	private static final long serialVersionUID = 1L;

	public S3ConnectException( String cause ) {
		super( cause );
	}

	public S3ConnectException( Exception cause ) {
		super( cause );
	}

}
