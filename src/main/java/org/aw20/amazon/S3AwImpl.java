/*
 * Sends signed REST requests to an S3-style storage host to upload, copy, delete, fetch, inspect
 * and list objects, set canned ACLs and build pre-signed GET URLs. Every operation follows the
 * same path: it gives the key a leading slash and builds a newline-separated string-to-sign from
 * the verb, content type, date, x-amz headers and resource. It passes that string to the inherited
 * signAmazonString, then sends the request through the org.aw20.net HTTP classes with a Date
 * header and an "AWS id:signature" Authorization header. Any status of 300 or more becomes an
 * exception from S3FactoryException; 304 is returned as a result by get, getInfo and the list
 * methods. Listing responses are parsed by plain tag scanning, and all methods share the id, host,
 * date formatter and optional listener set in the constructor.
 */
package org.aw20.amazon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.aw20.net.HttpDelete;
import org.aw20.net.HttpException;
import org.aw20.net.HttpGet;
import org.aw20.net.HttpHead;
import org.aw20.net.HttpPut;
import org.aw20.net.HttpResult;
import org.aw20.net.ProgressListener;

public class S3AwImpl extends S3Base implements S3 {

	/**
	 * Access key id placed before the colon in every Authorization header and sent as
	 * AWSAccessKeyId in signed URLs.
	 */
	private String id;
	/**
	 * One formatter shared by every request; its pattern has no zone, so each caller appends "GMT"
	 * to the formatted date.
	 */
	private SimpleDateFormat df;
	/**
	 * Base URL, always ending in "/" after construction, so bucket and key can be appended by
	 * plain concatenation.
	 */
	private String host;
	/**
	 * Optional; when non-null, put and get build a ProgressListener named after the last segment
	 * of the key.
	 */
	private S3Listener listener;

	/**
	 * Create a new instance of the S3 class using Amazon's own REST API
	 */
	protected S3AwImpl() {

	}

	/**
	 * Uses the default public endpoint and no listener.
	 */
	public S3AwImpl( String awsId, String secretKey ) {
		this(awsId, secretKey, "http://s3.amazonaws.com/");
	}

	public S3AwImpl( String awsId, String secretKey, String host ) {
		this( awsId, secretKey, host, null);
	}

	/**
	 * Default endpoint, but with progress reporting through the given listener.
	 */
	public S3AwImpl( String awsId, String secretKey, S3Listener listener ) {
		this( awsId, secretKey, "http://s3.amazonaws.com/", listener);
	}

	/**
	 * Create a new instance of the S3 class using Amazon's own REST API
	 *
	 * @param awsId
	 *            The AWS access key id
	 * @param secretKey
	 * @param host
	 *            the host URL - defaults to http://s3.amazonaws.com/ - a custom host can also be used e.g. http://example.com:8080/s3/
	 */

	public S3AwImpl( String awsId, String secretKey, String host, S3Listener listener ) {

		this.id = awsId;
		this.host = host;
		// The secret goes into the field inherited from S3Base; all signing happens in the
		// inherited signAmazonString.
		this.secretKey = secretKey;
		if ( !this.host.startsWith( "http" ) ) {
			this.host = "http://" + this.host;
		}
		if ( !this.host.endsWith( "/" ) ) {
			this.host += "/";
		}

		// The pattern ends in a space with no zone, and every use appends "GMT". Locale.US keeps
		// day and month names in English whatever the JVM locale is, and the GMT zone makes the
		// printed time match that suffix.
		String fmt = "EEE, dd MMM yyyy HH:mm:ss ";
		this.df = new SimpleDateFormat( fmt, Locale.US );
		this.df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

		this.listener = listener;

	}

	/**
	 * Returns false without sending anything when bucket, key or acl is null or empty. The ACL is
	 * lowercased and must be one of the six canned values, otherwise an S3Exception is thrown
	 * before any network use.
	 */
	@Override
	public boolean setObjectAcl( String bucket, String key, String acl ) throws S3Exception, HttpException, IOException {

		if ( key == null || "".equals( key ) || bucket == null || "".equals( bucket ) || acl == null || "".equals( acl ) ) {
			return false;
		}

		if ( !key.startsWith( "/" ) ) {
			key = "/" + key;
		}

		acl = acl.toLowerCase();
		if ( !acl.equals( "private" ) && !acl.equals( "public-read" ) && !acl.equals( "public-read-write" ) && !acl.equals( "authenticated-read" ) && !acl.equals( "bucket-owner-read" ) && !acl.equals( "bucket-owner-full-control" ) ) {
			throw new S3Exception( "Invalid ACL: private | public-read | public-read-write | authenticated-read | bucket-owner-read | bucket-owner-full-control" );
		}

		String date = this.df.format( new Date() ) + "GMT";

		int responseCode = -1;

		try {

			key = encodeKey( key );

			StringBuilder buf = new StringBuilder();

			// The two empty lines after the verb stand for Content-MD5 and Content-Type, neither
			// of which this request sends.
			buf.append( "PUT\n\n\n" );

			buf.append( date ).append( "\n" );
			// The x-amz-acl line must match the header sent below exactly, in lowercase, or the
			// server computes a different signature.
			buf.append( "x-amz-acl:" ).append( acl ).append( "\n" );
			// The "?acl" subresource appears in both the signed resource and the request URL.
			buf.append( "/" + bucket + key + "?acl" );

			String signature = signAmazonString( buf.toString() );

			String fullUrl = host + bucket + key + "?acl";
			String AWSAuth = "AWS " + id + ":" + signature;

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put( "Date", date );
			requestHeaders.put( "x-amz-acl", acl );
			requestHeaders.put( "Authorization", AWSAuth );

			HttpPut httpPut = new HttpPut(fullUrl);
			httpPut.setRequestHeaders(requestHeaders);
			HttpResult result = httpPut.execute();

			responseCode = result.getResponseCode();

			// Any 3xx, 4xx or 5xx status becomes an exception carrying the response body and the
			// string-to-sign, so what was signed can be compared with the server's complaint.
			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, "Received response code " + responseCode + ": " + result.getBodyAsString(), buf.toString() );
			}

			return true;

		} catch ( IOException e ) {
			// If the failure happened before a response arrived, responseCode is still -1.
			throw S3FactoryException.getS3Exception( responseCode, e );
		}

	}

	/**
	 * The convenience overloads default the ACL to "private" and leave metadata and storage class
	 * unset.
	 */
	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, inputFile, null, null );
	}

	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException {
		// The file is checked before the stream is opened, so a missing file fails with its
		// absolute path; the FileInputStream and File.length() are then passed to the stream-based
		// put.
		if ( !inputFile.exists() ) {
			throw new FileNotFoundException( inputFile.getAbsolutePath() + " does not exist" );
		}

		return put( bucket, key, mimeType, inputFile.length(), new FileInputStream( inputFile ), "private", metaData, storageClass );
	}

	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, inputFile, acl, null, null );
	}

	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException {
		if ( !inputFile.exists() ) {
			throw new FileNotFoundException( inputFile.getAbsolutePath() + " does not exist" );
		}

		return put( bucket, key, mimeType, inputFile.length(), new FileInputStream( inputFile ), acl, metaData, storageClass );
	}

	@Override
	public boolean put( String bucket, String key, String mimeType, long size, InputStream is ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, size, is, "private", null, null );
	}

	/**
	 * Central upload path that every other put overload reaches. Returns false without a request
	 * when bucket or key is null or empty.
	 */
	@Override
	public boolean put( String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException {

		if ( key == null || "".equals( key ) || bucket == null || "".equals( bucket ) ) {
			return false;
		}

		if ( !key.startsWith( "/" ) ) {
			key = "/" + key;
		}

		// The host sorts the x-amz headers by name before it checks the signature.
		if ( metaData != null ) {
			metaData = new TreeMap<String, String>( metaData );
		}

		String date = this.df.format( new Date() ) + "GMT";

		int responseCode = -1;

		try {

			StringBuilder buf = new StringBuilder();

			// The empty line is Content-MD5; the Content-Type line is the given MIME type, which
			// must equal the Content-Type header set below.
			buf.append( "PUT\n\n" );
			buf.append( mimeType ).append( "\n" );
			buf.append( date ).append( "\n" );
			// x-amz-acl sorts before the metadata lines, as the host orders them.
			if ( acl != null ) {
				buf.append( "x-amz-acl:" ).append( acl ).append( "\n" );
			}
			// Each metadata entry is signed as an "x-amz-meta-name:value" line and sent further
			// down as a header with the same name and value, so signed and sent values agree.
			if ( metaData != null ) {
				Iterator<String> k = metaData.keySet().iterator();
				while ( k.hasNext() ) {
					String mk = k.next();
					String md = metaData.get( mk );
					buf.append( "x-amz-meta-" + mk + ":" + md ).append( "\n" );
				}
			}

			if ( storageClass != null ) {
				// The storage class is uppercased in both the signature and the header, so
				// "standard" and "STANDARD" sign the same way.
				buf.append( "x-amz-storage-class:" + storageClass.toUpperCase() ).append( "\n" );
			}

			// Only the URL and the signed resource take the encoded key; the listener still hears the
			// plain file name.
			String path = encodeKey( key );
			buf.append( "/" + bucket + path );

			String signature = signAmazonString( buf.toString() );

			String fullUrl = host + bucket + path;

			Map<String, String> requestHeaders = new HashMap<String, String>();

			if ( acl != null ) {
				requestHeaders.put( "x-amz-acl", acl );
			}

			if ( storageClass != null ) {
				requestHeaders.put( "x-amz-storage-class", storageClass.toUpperCase() );
			}

			if ( metaData != null ) {
				Iterator<String> k = metaData.keySet().iterator();
				while ( k.hasNext() ) {
					String mk = k.next();
					String md = metaData.get( mk );
					requestHeaders.put( "x-amz-meta-" + mk, md );
				}
			}

			requestHeaders.put( "Date", date );
			// Content-Length comes from the caller's size, not from the stream; for the File
			// overloads it is File.length().
			requestHeaders.put( "Content-Length", String.valueOf( size ) );
			requestHeaders.put( "Content-Type", mimeType );

			String AWSAuth = "AWS " + id + ":" + signature;
			requestHeaders.put( "Authorization", AWSAuth );

			HttpPut httpPut = new HttpPut(fullUrl);
			httpPut.setRequestHeaders(requestHeaders);
			HttpResult result;

			// The caller's stream is handed to HttpPut before execute, which sends the request.
			httpPut.setInputStream(is);

			if ( listener != null ) {
				// For example, key "/docs/a.txt" gives the listener name "a.txt".
				String fileName = key.substring( key.lastIndexOf( "/" ) + 1 );
				ProgressListener progressListener = new ProgressListener(listener, fileName);
				httpPut.setProgressListener( progressListener );
			}

			result = httpPut.execute();

			responseCode = result.getResponseCode();
			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, "Received response code " + responseCode + ": " + result.getBodyAsString(), buf.toString() );
			}

			return true;

		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( responseCode, e );
		}
	}

	/**
	 * Copies srcKey to destKey inside one bucket with a PUT that carries x-amz-copy-source, then
	 * deletes srcKey once the copy has succeeded. Returns false on a null or empty key or bucket.
	 */
	@Override
	public boolean rename( String bucket, String srcKey, String destKey ) throws S3Exception {

		if ( srcKey == null || "".equals( srcKey ) || destKey == null || "".equals( destKey ) || "".equals( bucket ) || bucket == null ) {
			return false;
		}

		if ( !srcKey.startsWith( "/" ) ) {
			srcKey = "/" + srcKey;
		}

		if ( !destKey.startsWith( "/" ) ) {
			destKey = "/" + destKey;
		}

		// A leading slash is stripped from the bucket, so "b" and "/b" both give "/b/key" in the
		// signature and the URL.
		if ( bucket.startsWith( "/" ) ) {
			bucket = bucket.substring( 1 );
		}

		int responseCode = -1;

		try {

			String date = this.df.format( new Date() ) + "GMT";

			StringBuilder buf = new StringBuilder();

			buf.append( "PUT\n\n\n" );

			buf.append( date ).append( "\n" );
			// srcKey itself stays plain for the delete below, which encodes it again.
			destKey = encodeKey( destKey );
			String copySource = "/" + bucket + encodeKey( srcKey );
			// The copy-source line must match the header value sent below, or the signature check
			// fails.
			buf.append( "x-amz-copy-source:" + copySource ).append( "\n" );
			buf.append( "/" + bucket + destKey );

			String signature = signAmazonString( buf.toString() );

			String fullUrl = host + bucket + destKey;
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put( "Date", date );
			requestHeaders.put( "x-amz-copy-source", copySource );
			requestHeaders.put( "Authorization", "AWS " + id + ":" + signature );

			HttpPut httpPut = new HttpPut(fullUrl);
			httpPut.setRequestHeaders(requestHeaders);
			HttpResult result = httpPut.execute();

			responseCode = result.getResponseCode();

			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, result.getBodyAsString(), buf.toString() );
			}

			return delete( bucket, srcKey );

		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( responseCode, e );
		}
	}

	/**
	 * Returns false on a null or empty bucket or key, otherwise true once the server answers below
	 * 300.
	 */
	@Override
	public boolean delete( String bucket, String key ) throws S3Exception {

		if ( key == null || "".equals( key ) || bucket == null || "".equals( bucket ) ) {
			return false;
		}

		if ( !key.startsWith( "/" ) ) {
			key = "/" + key;
		}

		try {
			// After the slash is added, the key is URL-encoded with its slashes kept as path
			// separators, so "/a b" becomes "/a+b". That encoded form is used in both the signed
			// resource and the URL.
			key = encodeKey( key );
		} catch ( UnsupportedEncodingException e1 ) {
			throw new S3Exception( e1 );
		}

		int responseCode = -1;

		try {

			String date = this.df.format( new Date() ) + "GMT";

			StringBuilder buf = new StringBuilder();

			buf.append( "DELETE\n\n\n" );

			buf.append( date ).append( "\n" );

			buf.append( "/" + bucket + key );

			String signature = signAmazonString( buf.toString() );

			String fullUrl = host + bucket + key;

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put( "Date", date );
			requestHeaders.put( "Authorization", "AWS " + id + ":" + signature );

			// Sent through the static HttpDelete helper, with no extra argument in the third
			// parameter.
			HttpResult result = HttpDelete.doDelete( fullUrl, requestHeaders, null );

			responseCode = result.getResponseCode();

			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, result.getBodyAsString(), buf.toString() );
			}

			return true;

		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( responseCode, e );
		}

	}

	/**
	 * For example, at epoch second 1000000 with expirationTimeSeconds 60 the URL expires at
	 * 1000060, a minute later.
	 */
	@Override
	public String getSignedUrlFromNow( String bucket, String key, long expirationTimeSeconds ) throws S3Exception {
		// Expires expirationTimeSeconds from now
		return getSignedUrl( bucket, key, ( System.currentTimeMillis() / 1000 ) + expirationTimeSeconds );
	}

	@Override
	public String getSignedUrl( String bucket, String key, long expirationTimeSecondsSinceEpoch ) throws S3Exception {
		if ( key == null || "".equals( key ) || bucket == null || "".equals( bucket ) ) {
			return "";
		}

		if ( !key.startsWith( "/" ) ) {
			key = "/" + key;
		}

		try {
			key = encodeKey( key );

			StringBuilder buf = new StringBuilder();

			buf.append( "GET\n\n\n" );

			buf.append( String.valueOf( expirationTimeSecondsSinceEpoch ) ).append( "\n" );

			buf.append( "/" + bucket + key );

			String signature = signAmazonString( buf.toString() );

			StringBuilder s3Url = new StringBuilder( 128 );
			s3Url.append( this.host );
			s3Url.append( bucket ).append( key );
			s3Url.append( "?AWSAccessKeyId=" ).append( this.id );
			s3Url.append( "&Expires=" ).append( expirationTimeSecondsSinceEpoch );
			// The signature is URL-encoded so reserved characters survive as a query value.
			s3Url.append( "&Signature=" ).append( URLEncoder.encode( signature, "UTF-8" ) );

			return s3Url.toString();

		} catch ( Exception e ) {
			throw new S3Exception( e );
		}
	}

	@Override
	public S3Result get( String bucket, String key, String eTag ) throws S3Exception, HttpException, IOException {
		// The default overload uses a 30000 ms read timeout and buffers the body in memory.
		return get( bucket, key, eTag, 30000, null, null );
	}

	@Override
	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream ) throws S3Exception, HttpException, IOException {
		return get( bucket, key, eTag, readTimeout, outStream, null );
	}

	@Override
	public S3Result get( String bucket, String key, String eTag, int readTimeout, String range ) throws S3Exception, HttpException, IOException {
		return get( bucket, key, eTag, readTimeout, null, range );
	}

	/**
	 * When eTag is given it is sent as If-None-Match. On 304 the result holds only fullUrl and
	 * responseCode, with no headers or body. The range is sent verbatim, for example "bytes=0-99".
	 * Returns null when bucket or key is null or empty.
	 */
	@Override
	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range ) throws S3Exception, HttpException, IOException {

		ProgressListener progressListener = null;

		if ( key == null || "".equals( key ) || bucket == null || "".equals( bucket ) ) {
			return null;
		}

		S3Result s3Result = new S3Result();

		if ( !key.startsWith( "/" ) ) {
			key = "/" + key;
		}

		try {
			// As in delete, the slash-prefixed key is URL-encoded, slashes kept, before signing, so
			// the signed resource and the URL use the same encoded text.
			key = encodeKey( key );
		} catch ( UnsupportedEncodingException e1 ) {
			throw new S3Exception( e1 );
		}

		try {

			String date = this.df.format( new Date() ) + "GMT";

			StringBuilder buf = new StringBuilder();

			buf.append( "GET\n\n\n" );

			buf.append( date ).append( "\n" );

			buf.append( "/" + bucket + key );

			String signature = signAmazonString( buf.toString() );

			s3Result.fullUrl = host + bucket + key;

			Map<String, String> requestHeaders = new HashMap<String, String>();

			requestHeaders.put( "Date", date );

			if (range != null) {
				requestHeaders.put("Range", range);
			}

			if ( eTag != null ) {
				requestHeaders.put( "If-None-Match", eTag );
			}

			requestHeaders.put( "Authorization", "AWS " + id + ":" + signature );

			HttpGet httpGet = new HttpGet(s3Result.fullUrl);
			httpGet.setRequestHeaders(requestHeaders);
			httpGet.setTimeoutMilliseconds(readTimeout);
			// The caller's stream, possibly null, is handed to HttpGet; the body is copied into
			// memory below only when it is null.
			httpGet.setOutputStream(outStream);

			if ( this.listener != null ) {
				String fileName = key.substring( key.lastIndexOf( "/" ) + 1 );
				progressListener = new ProgressListener(this.listener, fileName);
				httpGet.setProgressListener( progressListener );
			}

			HttpResult result = httpGet.execute();

			s3Result.responseCode = result.getResponseCode();
			// The 304 check runs before the generic 300-and-above check, so a cache hit is
			// returned instead of thrown.
			if ( s3Result.responseCode == 304 ) {
				return s3Result;
			}

			if ( s3Result.responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			}

			// All is good, so store the headers
			readHttpHeaders( result.getHeaderFields(), s3Result );

			// Only buffer the body in memory when no OutputStream was given
			if ( outStream == null ) {
				s3Result.fileContents = new ByteArrayOutputStream();
				s3Result.fileContents.write( result.getBody() );
			}

			return s3Result;

		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}

	}

	/**
	 * Sends a HEAD request with a fixed 30000 ms timeout and returns only the status and headers.
	 * The key gets a leading slash and is URL-encoded as in get. Returns null when bucket or key
	 * is null or empty.
	 */
	@Override
	public S3Result getInfo( String bucket, String key ) throws S3Exception {

		if ( key == null || "".equals( key ) || bucket == null || "".equals( bucket ) ) {
			return null;
		}

		S3Result s3Result = new S3Result();

		if ( !key.startsWith( "/" ) ) {
			key = "/" + key;
		}

		try {
			key = encodeKey( key );

			String date = this.df.format( new Date() ) + "GMT";

			StringBuilder buf = new StringBuilder();

			buf.append( "HEAD\n\n\n" );

			buf.append( date ).append( "\n" );

			buf.append( "/" + bucket + key );

			String signature = signAmazonString( buf.toString() );

			s3Result.fullUrl = this.host + bucket + key;

			Map<String, String> requestHeaders = new HashMap<String, String>();

			requestHeaders.put( "Date", date );
			String AWSAuth = "AWS " + this.id + ":" + signature;
			requestHeaders.put( "Authorization", AWSAuth );

			HttpResult result = HttpHead.doHead( s3Result.fullUrl, requestHeaders, null, null, null, 30000 );

			s3Result.responseCode = result.getResponseCode();

			if ( s3Result.responseCode == 304 ) {
				return s3Result;
			}

			if ( s3Result.responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			}

			// All is good, so store the headers
			readHttpHeaders( result.getHeaderFields(), s3Result );

			return s3Result;

		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}

	}

	/**
	 * Pages through bucketList, up to 1000 keys at a time with "/" as the delimiter. While
	 * IsTruncated is "true" it feeds NextMarker back as the marker, so 2500 keys take three calls
	 * returning 1000, 1000 and 500. A non-200 page ends the loop, leaving that status in
	 * responseCode along with the files gathered so far.
	 */
	@Override
	public S3Result bucketListAll( String bucket, String prefix ) throws S3Exception {

		if ( bucket == null || "".equals( bucket ) ) {
			return null;
		}

		S3Result s3Result = new S3Result();

        boolean hasMoreToGet = false;
        String keymarker = null;

        do {

        	S3Result pageResults = this.bucketList( bucket, prefix, "/", keymarker, 1000 );

            s3Result.responseCode = pageResults.responseCode;
            if ( pageResults.responseCode == 200 ) {

            	s3Result.addFiles( pageResults.getFiles() );

                if ( pageResults.getXmlHeader( "IsTruncated" ).equals( "true" ) ) {
                	keymarker = pageResults.getXmlHeader( "NextMarker" );
                    hasMoreToGet = true;
                } else {
                	hasMoreToGet = false;
                }

            } else {
            	hasMoreToGet = false;
            }

        } while ( hasMoreToGet );

		return s3Result;

	}

	/**
	 * Lists one bucket. maxItem is capped at 1000 (5000 becomes 1000), with no lower bound. Only
	 * "/bucket" is signed; the query parameters are not part of the signature. Prefix, delimiter
	 * and marker are URL-encoded.
	 */
	@Override
	public S3Result bucketList( String bucket, String prefix, String delimiter, String keymarker, int maxItem ) throws S3Exception {

		if ( bucket == null || bucket.equals( "" ) ) {
			return null;
		}

		if ( maxItem > 1000 ) {
			maxItem = 1000;
		}

		S3Result s3Result = new S3Result();
		try {

			String date = this.df.format( new Date() ) + "GMT";

			StringBuilder buf = new StringBuilder();

			buf.append( "GET\n\n\n" );

			buf.append( date ).append( "\n" );

			buf.append( "/" + bucket );

			String signature = signAmazonString( buf.toString() );

			s3Result.fullUrl = host + bucket + "?max-keys=" + maxItem;

			if ( prefix != null ) {
				s3Result.fullUrl += "&prefix=" + URLEncoder.encode( prefix, "utf-8" );
			}

			if ( delimiter != null ) {
				s3Result.fullUrl += "&delimiter=" + URLEncoder.encode( delimiter, "utf-8" );
			}

			if ( keymarker != null ) {
				s3Result.fullUrl += "&marker=" + URLEncoder.encode( keymarker, "utf-8" );
			}

			Map<String, String> requestHeaders = new HashMap<String, String>();

			requestHeaders.put( "Date", date );
			String AWSAuth = "AWS " + this.id + ":" + signature;
			requestHeaders.put( "Authorization", AWSAuth );

			HttpResult result = HttpGet.doGet( s3Result.fullUrl, requestHeaders, null, null, null, 30000 );

			s3Result.responseCode = result.getResponseCode();

			if ( s3Result.responseCode == 304 ) {
				return s3Result;
			}

			if ( s3Result.responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			}

			String xmlPacket = result.getBodyAsString();

			List<String> el;

			// Each header field takes the first occurrence of its tag found anywhere in the body.
			el = getElements( xmlPacket, "NextMarker" );
			if ( el.size() != 0 ) {
				// Unescaped, as bucketListAll sends it back as the next marker
				s3Result.setXmlHeader( "NextMarker", S3File.unescape( el.get( 0 ) ) );
			}

			el = getElements( xmlPacket, "MaxKeys" );
			if ( el.size() != 0 ) {
				s3Result.setXmlHeader( "MaxKeys", el.get( 0 ) );
			}

			el = getElements( xmlPacket, "Delimiter" );
			if ( el.size() != 0 ) {
				s3Result.setXmlHeader( "Delimiter", el.get( 0 ) );
			}

			el = getElements( xmlPacket, "Prefix" );
			if ( el.size() != 0 ) {
				s3Result.setXmlHeader( "Prefix", el.get( 0 ) );
			}

			el = getElements( xmlPacket, "IsTruncated" );
			if ( el.size() != 0 ) {
				s3Result.setXmlHeader( "IsTruncated", el.get( 0 ) );
			}

			// Both Contents and CommonPrefixes entries are turned into S3File objects from their
			// inner XML and go into the same file list.
			List<String> contents = getElements( xmlPacket, "Contents" );

			Iterator<String> itContents = contents.iterator();
			while ( itContents.hasNext() ) {
				String xmlContents = itContents.next();
				s3Result.addFile( new S3File( xmlContents ) );
			}

			contents = getElements( xmlPacket, "CommonPrefixes" );

			itContents = contents.iterator();
			while ( itContents.hasNext() ) {
				String xmlContents = itContents.next();
				s3Result.addFile( new S3File( xmlContents ) );
			}

			return s3Result;

		} catch ( Exception e ) {
			System.out.println( e );
			// Every exception, including parse errors, is wrapped using the last response code
			// seen.
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}
	}

	/**
	 * Lists the account's buckets with a GET on the host root, signing the resource "/".
	 */
	@Override
	public S3Result bucketList() throws S3Exception {

		S3Result s3Result = new S3Result();

		try {

			String date = this.df.format( new Date() ) + "GMT";

			StringBuilder buf = new StringBuilder();

			buf.append( "GET\n\n\n" );

			buf.append( date ).append( "\n" );

			buf.append( "/" );

			String signature = signAmazonString( buf.toString() );

			s3Result.fullUrl = this.host;

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put( "Date", date );
			String AWSAuth = "AWS " + this.id + ":" + signature;
			requestHeaders.put( "Authorization", AWSAuth );

			HttpResult result = HttpGet.doGet( s3Result.fullUrl, requestHeaders, null, null, null, 30000 );

			s3Result.responseCode = result.getResponseCode();

			if ( s3Result.responseCode == 304 ) {
				return s3Result;
			}

			if ( s3Result.responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			}

			String xmlPacket = result.getBodyAsString();

			// Matching "<Bucket>" skips the enclosing "<Buckets>" element, because the character
			// after "Bucket" differs. Each match gives an S3File built from its Name and
			// CreationDate.
			List<String> contents = getElements( xmlPacket, "Bucket" );
			Iterator<String> itContents = contents.iterator();
			while ( itContents.hasNext() ) {
				String xmlContents = itContents.next();
				s3Result.addFile( new S3File( getElements( xmlContents, "Name" ).get( 0 ), getElements( xmlContents, "CreationDate" ).get( 0 ) ) );
			}

			return s3Result;

		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}

	}

	/**
	 * Returns the inner text of each <elem>...</elem> in document order, with no support for
	 * attributes or nesting of the same tag. For example, "<a>1</a><a>2</a>" with elem "a" first
	 * gives c1=0 and c2=4 and adds "1". The next search starts at 4, giving c1=8 and c2=12, and
	 * adds "2". The search from 12 finds no start tag, so the loop ends.
	 */
	static List<String> getElements( String text, String elem ) {

		ArrayList<String> list = new ArrayList<String>();

		String sTag = "<" + elem + ">";
		String eTag = "</" + elem + ">";
		int c1 = text.indexOf( sTag );
		int c2 = text.indexOf( eTag );

		while ( c1 != -1 && c2 != -1 ) {
			list.add( text.substring( c1 + sTag.length(), c2 ) );

			// Searching from the previous end tag keeps the scan moving forward, so each element
			// is read once.
			c1 = text.indexOf( sTag, c2 );
			if ( c1 != -1 ) {
				c2 = text.indexOf( eTag, c1 );
			}

		}

		return list;

	}

	/**
	 * URL-encodes a slash-prefixed key for the signed resource and the URL, keeping its slashes as
	 * path separators, so "/a b/c+d" becomes "/a+b/c%2Bd".
	 */
	private static String encodeKey( String key ) throws UnsupportedEncodingException {
		return URLEncoder.encode( key, "utf-8" ).replace( "%2F", "/" );
	}

	/**
	 * Copies only the first value of each response header into the result; headers with no values
	 * are skipped.
	 */
	private void readHttpHeaders( Map<String, List<String>> headers, S3Result s3Result ) {

	Iterator<String> itHeaders = headers.keySet().iterator();

	while ( itHeaders.hasNext() ) {
		String hdr = itHeaders.next();
		List<String> valueList = headers.get( hdr );

		if ( valueList != null && valueList.size() > 0 ) {
			s3Result.setHttpHeader( hdr, valueList.get( 0 ) );

		}

	}

}

}
