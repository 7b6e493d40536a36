/*
 * Thrown for any failed S3 request. It is no IOException, so it passes through the catch blocks
 * that S3AwImpl puts around its network calls.
 */
package org.aw20.amazon;

public class S3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public S3Exception( String message ) {
		super( message );
	}

	public S3Exception( Exception cause ) {
		super( cause );
	}

}
