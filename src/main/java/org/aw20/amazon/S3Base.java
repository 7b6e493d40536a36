/*
 * Holds the secret key and signs strings with it, as S3's REST signature version 2 asks.
 */
package org.aw20.amazon;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class S3Base {

	protected String secretKey;

	/**
	 * Returns the Base64 of the HMAC-SHA1 of the UTF-8 string, keyed by secretKey.
	 */
	protected String signAmazonString( String stringToSign ) throws S3Exception {
		try {
			Mac mac = Mac.getInstance( "HmacSHA1" );
			mac.init( new SecretKeySpec( secretKey.getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
			return Base64.getEncoder().encodeToString( mac.doFinal( stringToSign.getBytes( StandardCharsets.UTF_8 ) ) );
		} catch ( GeneralSecurityException e ) {
			throw new S3Exception( e );
		}
	}

}
