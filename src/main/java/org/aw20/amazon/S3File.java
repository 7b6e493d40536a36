/*
 * One entry of a listing: an object, a common prefix, or a bucket.
 */
package org.aw20.amazon;

import java.util.List;

public class S3File {

	private String key;
	private String lastModified;
	private String eTag;
	private long size;

	/**
	 * Reads one <Contents> entry, or one <CommonPrefixes> entry, whose Prefix stands as the key.
	 */
	public S3File( String innerXml ) {
		key = element( innerXml, "Key" );
		if ( key == null ) {
			key = element( innerXml, "Prefix" );
		}
		lastModified = element( innerXml, "LastModified" );
		eTag = element( innerXml, "ETag" );
		String s = element( innerXml, "Size" );
		size = ( s == null ) ? 0 : Long.parseLong( s );
	}

	/**
	 * A bucket: its name stands as the key, its creation date as the last modified date.
	 */
	public S3File( String name, String creationDate ) {
		this.key = name;
		this.lastModified = creationDate;
	}

	// The first <tag> found by S3AwImpl's tag scan, or null when there is none.
	private static String element( String xml, String tag ) {
		List<String> found = S3AwImpl.getElements( xml, tag );
		return found.isEmpty() ? null : unescape( found.get( 0 ) );
	}

	// The listing is XML, so a key "a&b" arrives as "a&amp;b"; &amp; is undone last.
	static String unescape( String text ) {
		return text.replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&quot;", "\"" ).replace( "&apos;", "'" ).replace( "&amp;", "&" );
	}

	public String getKey() {
		return key;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getETag() {
		return eTag;
	}

	public long getSize() {
		return size;
	}

}
