/*
 * The operations a caller uses on an S3-style storage host; S3AwImpl implements them over REST.
 */
package org.aw20.amazon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.aw20.net.HttpException;

/**
 * Implemented by S3AwImpl; the tests expect a null or empty bucket, key or ACL to send nothing and
 * give false, null or an empty string.
 */
public interface S3 {

	/**
	 * acl is a canned name such as "public-read" or "private"; the tests expect any other, e.g.
	 * "everyone", to throw S3Exception before a request.
	 */
	public boolean setObjectAcl( String bucket, String key, String acl ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile ) throws S3Exception, HttpException, IOException;

	/**
	 * Each metaData entry comes back from get as an x-amz-meta-<name> header; storageClass is
	 * passed by name, e.g. "standard".
	 */
	public boolean put( String bucket, String key, String mimeType, File inputFile, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException;

	/**
	 * size is the byte count of is, e.g. 10 for "0123456789".
	 */
	public boolean put( String bucket, String key, String mimeType, long size, InputStream is ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException;

	/**
	 * The tests expect only destKey to exist afterwards.
	 */
	public boolean rename( String bucket, String srcKey, String destKey ) throws S3Exception;

	public boolean delete( String bucket, String key ) throws S3Exception;

	/**
	 * The tests expect the URL's Expires to be the current epoch second plus
	 * expirationTimeSeconds.
	 */
	public String getSignedUrlFromNow( String bucket, String key, long expirationTimeSeconds ) throws S3Exception;

	public String getSignedUrl( String bucket, String key, long expirationTimeSecondsSinceEpoch ) throws S3Exception;

	/**
	 * A matching eTag gives responseCode 304 rather than an exception.
	 */
	public S3Result get( String bucket, String key, String eTag ) throws S3Exception, HttpException, IOException;

	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream ) throws S3Exception, HttpException, IOException;

	/**
	 * range is an HTTP Range value; "bytes=2-4" gives 206 and bytes 2 to 4, both ends included.
	 */
	public S3Result get( String bucket, String key, String eTag, int readTimeout, String range ) throws S3Exception, HttpException, IOException;

	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range ) throws S3Exception, HttpException, IOException;

	public S3Result getInfo( String bucket, String key ) throws S3Exception;

	public S3Result bucketListAll( String bucket, String prefix ) throws S3Exception;

	public S3Result bucketList( String bucket, String prefix, String delimiter, String keymarker, int maxItem ) throws S3Exception;

	public S3Result bucketList() throws S3Exception;

}
