/*
 * Builds the exception that S3AwImpl throws for a failed request.
 */
package org.aw20.amazon;

public class S3FactoryException {

	/**
	 * For a response of 300 or more: the message keeps the code, the host's answer and the
	 * string-to-sign, so a signature mismatch can be traced.
	 */
	public static S3Exception getS3Exception( int responseCode, String message, String stringToSign ) {
		return new S3Exception( "HTTP " + responseCode + ": " + message + "\nStringToSign: " + stringToSign );
	}

	/**
	 * A responseCode of -1 means no response arrived, so the host could not be reached.
	 */
	public static S3Exception getS3Exception( int responseCode, Exception cause ) {
		if ( responseCode == -1 ) {
			return new S3ConnectException( cause );
		}
		return new S3Exception( cause );
	}

}
