/*
 * What HttpGet, HttpPut, HttpHead and HttpDelete share: one request sent through
 * HttpURLConnection, with the whole answer, error codes included, read into an HttpResult.
 */
package org.aw20.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpRequest {

	private String method;
	private String url;
	private Map<String, String> requestHeaders = new HashMap<String, String>();
	private InputStream inputStream;
	private OutputStream outputStream;
	private ProgressListener progressListener;
	private int timeoutMilliseconds;

	protected HttpRequest( String method, String url ) {
		this.method = method;
		this.url = url;
	}

	public void setRequestHeaders( Map<String, String> requestHeaders ) {
		this.requestHeaders = requestHeaders;
	}

	/**
	 * The body; its length is taken from the Content-Length request header.
	 */
	public void setInputStream( InputStream inputStream ) {
		this.inputStream = inputStream;
	}

	/**
	 * Where a successful answer's body goes; when null it is kept for HttpResult.getBody().
	 */
	public void setOutputStream( OutputStream outputStream ) {
		this.outputStream = outputStream;
	}

	public void setProgressListener( ProgressListener progressListener ) {
		this.progressListener = progressListener;
	}

	/**
	 * For connecting and for each read; 0 waits for ever.
	 */
	public void setTimeoutMilliseconds( int timeoutMilliseconds ) {
		this.timeoutMilliseconds = timeoutMilliseconds;
	}

	/**
	 * Sets what the static helpers of the subclasses are given, then sends the request.
	 */
	protected HttpResult execute( Map<String, String> requestHeaders, InputStream inputStream, OutputStream outputStream, ProgressListener progressListener, int timeoutMilliseconds ) throws HttpException {
		setRequestHeaders( requestHeaders );
		setInputStream( inputStream );
		setOutputStream( outputStream );
		setProgressListener( progressListener );
		setTimeoutMilliseconds( timeoutMilliseconds );
		return execute();
	}

	public HttpResult execute() throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
			conn.setRequestMethod( method );
			conn.setConnectTimeout( timeoutMilliseconds );
			conn.setReadTimeout( timeoutMilliseconds );
			for ( Map.Entry<String, String> header : requestHeaders.entrySet() ) {
				conn.setRequestProperty( header.getKey(), header.getValue() );
			}

			if ( inputStream != null || method.equals( "PUT" ) ) {
				// HttpURLConnection drops a Content-Length property, so the length goes through
				// fixed-length streaming; a PUT with no stream sends an empty body.
				long length = ( inputStream == null ) ? 0 : Long.parseLong( requestHeaders.get( "Content-Length" ) );
				conn.setDoOutput( true );
				conn.setFixedLengthStreamingMode( length );
				try ( OutputStream out = conn.getOutputStream() ) {
					if ( inputStream != null ) {
						copy( inputStream, out, length, progressListener );
					}
				}
			}

			int code = conn.getResponseCode();
			// An error answer's body comes from the error stream and is always kept, so the
			// caller can report it.
			InputStream in = ( code >= 400 ) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ( in != null ) {
				try ( in ) {
					boolean success = code < 300;
					copy( in, ( success && outputStream != null ) ? outputStream : body, conn.getContentLengthLong(), success ? progressListener : null );
				}
			}
			return new HttpResult( code, body.toByteArray(), conn.getHeaderFields() );

		} catch ( IOException e ) {
			throw new HttpException( e );
		}
	}

	private static void copy( InputStream in, OutputStream out, long totalBytes, ProgressListener listener ) throws IOException {
		byte[] buffer = new byte[8192];
		long bytesSoFar = 0;
		int n;
		while ( ( n = in.read( buffer ) ) != -1 ) {
			out.write( buffer, 0, n );
			bytesSoFar += n;
			if ( listener != null ) {
				listener.onProgress( bytesSoFar, totalBytes );
			}
		}
	}

}
