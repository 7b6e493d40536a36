/*
 * What one S3 request gave back: the URL, the status, the body when kept in memory, the HTTP
 * headers, and for listings the fields of the XML answer and one S3File per entry.
 */
package org.aw20.amazon;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class S3Result {

	public String fullUrl;
	// Stays -1 until a response arrives, so a failure before it reads as a connect failure.
	public int responseCode = -1;
	public ByteArrayOutputStream fileContents;

	private List<S3File> files = new ArrayList<S3File>();
	private Map<String, String> xmlHeaders = new HashMap<String, String>();
	// A HashMap takes the null name under which the status line arrives.
	private Map<String, String> httpHeaders = new HashMap<String, String>();

	public void addFile( S3File file ) {
		files.add( file );
	}

	public void addFiles( List<S3File> files ) {
		this.files.addAll( files );
	}

	public List<S3File> getFiles() {
		return files;
	}

	public void setXmlHeader( String name, String value ) {
		xmlHeaders.put( name, value );
	}

	public String getXmlHeader( String name ) {
		return xmlHeaders.get( name );
	}

	public void setHttpHeader( String name, String value ) {
		httpHeaders.put( name, value );
	}

	/**
	 * The name as the host sent it, for example "ETag", "Content-Type" or "x-amz-meta-color".
	 */
	public String getHttpHeader( String name ) {
		return httpHeaders.get( name );
	}

}
