/*
 * Runs each job of S3AwImpl against S3Proxy, a real S3-style host that checks signatures, started
 * here on a free local port over a filesystem blob store in a temporary folder.
 */
package org.aw20.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * All tests share one host, one bucket and one blob store, and JUnit fixes no order, so each test
 * works under its own key or prefix.
 */
public class S3AwImplTest {

	/**
	 * The same id and secret go to S3Proxy and to S3AwImpl, so the host accepts the signatures.
	 */
	private static final String ID = "test-id";
	private static final String SECRET = "test-secret";
	private static final String BUCKET = "bucket";

	/**
	 * A class rule lives for every test, so the folder holds both the blob store and the files put
	 * by the tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static S3Proxy proxy;
	private static BlobStore blobStore;
	private static String host;
	private static S3AwImpl s3;
	// Points at a port that nothing listens on: any request sent there fails to connect.
	private static S3AwImpl unanswered;

	@BeforeClass
	public static void startHost() throws Exception {
		Properties properties = new Properties();
		properties.setProperty( "jclouds.filesystem.basedir", folder.newFolder().getPath() );
		blobStore = ContextBuilder.newBuilder( "filesystem" ).overrides( properties ).build( BlobStoreContext.class ).getBlobStore();
		// The bucket is made straight in the blob store, so it exists before any request is
		// signed.
		blobStore.createContainerInLocation( null, BUCKET );

		// Port 0 lets the system pick a free port; AWS_V2_OR_V4 lets the host check the version 2
		// signatures that S3Base makes.
		proxy = S3Proxy.builder().blobStore( blobStore ).awsAuthentication( AuthenticationType.AWS_V2_OR_V4, ID, SECRET ).endpoint( URI.create( "http://127.0.0.1:0" ) ).build();
		proxy.start();
		// Polls until the host reports STARTED, so getPort gives the bound port rather than 0.
		while ( !proxy.getState().equals( "STARTED" ) ) {
			Thread.sleep( 10 );
		}
		// The trailing slash lets tests build object URLs as host + bucket + "/" + key.
		host = "http://127.0.0.1:" + proxy.getPort() + "/";
		s3 = new S3AwImpl( ID, SECRET, host );

		int freePort;
		// Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
		// listening there.
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			freePort = socket.getLocalPort();
		}
		unanswered = new S3AwImpl( ID, SECRET, "http://127.0.0.1:" + freePort + "/" );
	}

	@AfterClass
	public static void stopHost() throws Exception {
		proxy.stop();
	}

	/**
	 * A new file in the class folder; the texts are ASCII, so the default charset keeps them as
	 * written.
	 */
	private static File file( String text ) throws Exception {
		File f = folder.newFile();
		Files.write( f.toPath(), text.getBytes() );
		return f;
	}

	/**
	 * Writes a one-byte object past S3AwImpl, so tests of reading, renaming, deleting and ACLs do
	 * not hang on put.
	 */
	private static void putBlob( String key ) {
		blobStore.putBlob( BUCKET, blobStore.blobBuilder( key ).payload( "x" ).build() );
	}

	/**
	 * Sends no signature, so the answer depends only on the object's ACL or on a signature already
	 * in the URL; a 403 comes back as a code, not an exception.
	 */
	private static int unsignedGet( String url ) throws Exception {
		return ( (HttpURLConnection) new URL( url ).openConnection() ).getResponseCode();
	}

	/**
	 * The keys in the order the listing gave them.
	 */
	private static List<String> keys( S3Result result ) {
		List<String> keys = new ArrayList<String>();
		for ( S3File f : result.getFiles() ) {
			keys.add( f.getKey() );
		}
		return keys;
	}

	@Test
	public void putStoresBytesTypeMetadataAndAcl() throws Exception {
		// Three entries whose HashMap order differs from the name order the host signs them in
		Map<String, String> meta = new HashMap<String, String>();
		meta.put( "zeta", "1" );
		meta.put( "alpha", "2" );
		meta.put( "mid", "3" );
		// put with a File, a canned ACL, metadata and a storage class.
		assertTrue( s3.put( BUCKET, "put/a.txt", "text/plain", file( "hello" ), "public-read", meta, "standard" ) );

		S3Result back = s3.get( BUCKET, "put/a.txt", null );
		assertEquals( "hello", back.fileContents.toString() );
		assertEquals( "text/plain", back.getHttpHeader( "Content-Type" ) );
		// Metadata names come back with the x-amz-meta- prefix.
		assertEquals( "2", back.getHttpHeader( "x-amz-meta-alpha" ) );
		assertEquals( "1", back.getHttpHeader( "x-amz-meta-zeta" ) );
		// The ACL is read from the blob store, not over HTTP.
		assertEquals( BlobAccess.PUBLIC_READ, blobStore.getBlobAccess( BUCKET, "put/a.txt" ) );

		// Sent unencoded, the space is refused and the "+" names another key
		assertTrue( s3.put( BUCKET, "put/a+b c.txt", "text/plain", file( "plus" ) ) );
		assertEquals( "plus", s3.get( BUCKET, "put/a+b c.txt", null ).fileContents.toString() );
	}

	@Test
	public void getReadsToMemoryOrStreamWithETagAndRange() throws Exception {
		// size 10 is the byte count of "0123456789".
		s3.put( BUCKET, "get/doc.txt", "text/plain", 10, new ByteArrayInputStream( "0123456789".getBytes() ) );

		S3Result whole = s3.get( BUCKET, "get/doc.txt", null );
		assertEquals( 200, whole.responseCode );
		assertEquals( "0123456789", whole.fileContents.toString() );

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With an output stream the body goes there, so fileContents stays null.
		assertNull( s3.get( BUCKET, "get/doc.txt", null, 5000, out ).fileContents );
		assertEquals( "0123456789", out.toString() );

		// Sending back the ETag of the first read gives 304, which get returns rather than throws.
		assertEquals( 304, s3.get( BUCKET, "get/doc.txt", whole.getHttpHeader( "ETag" ) ).responseCode );

		// "bytes=2-4" takes both ends, so 3 bytes, "234", with 206 Partial Content.
		S3Result part = s3.get( BUCKET, "get/doc.txt", null, 5000, "bytes=2-4" );
		assertEquals( 206, part.responseCode );
		assertEquals( "234", part.fileContents.toString() );
	}

	@Test
	public void getInfoGivesHeadersWithoutBody() throws Exception {
		s3.put( BUCKET, "info.txt", "text/plain", file( "hello" ) );
		S3Result info = s3.getInfo( BUCKET, "info.txt" );
		assertEquals( 200, info.responseCode );
		// 5 is the length of "hello"; a HEAD answer still reports it.
		assertEquals( "5", info.getHttpHeader( "Content-Length" ) );
		assertNull( info.fileContents );
		// A key with "+" and a space, made past S3AwImpl, must still be found by getInfo.
		putBlob( "info/a+b c.txt" );
		assertEquals( 200, s3.getInfo( BUCKET, "info/a+b c.txt" ).responseCode );
	}

	@Test
	public void renameLeavesOnlyTheDestination() throws Exception {
		s3.put( BUCKET, "ren/src.txt", "text/plain", file( "moved" ) );
		assertTrue( s3.rename( BUCKET, "ren/src.txt", "ren/dest.txt" ) );
		assertEquals( "moved", s3.get( BUCKET, "ren/dest.txt", null ).fileContents.toString() );
		// Checked in the blob store: rename left no copy at the source.
		assertFalse( blobStore.blobExists( BUCKET, "ren/src.txt" ) );
		putBlob( "ren/a+b c.txt" );
		// Both the source and the destination hold "+" and a space.
		assertTrue( s3.rename( BUCKET, "ren/a+b c.txt", "ren/d+e f.txt" ) );
		assertTrue( blobStore.blobExists( BUCKET, "ren/d+e f.txt" ) );
		assertFalse( blobStore.blobExists( BUCKET, "ren/a+b c.txt" ) );
	}

	@Test
	public void deleteRemovesTheKey() throws Exception {
		putBlob( "del/x.txt" );
		assertTrue( s3.delete( BUCKET, "del/x.txt" ) );
		// Checked in the blob store, not through S3AwImpl.
		assertFalse( blobStore.blobExists( BUCKET, "del/x.txt" ) );
	}

	@Test
	public void setObjectAclDecidesUnsignedReads() throws Exception {
		putBlob( "acl.txt" );
		assertTrue( s3.setObjectAcl( BUCKET, "acl.txt", "public-read" ) );
		// Public read: an unsigned GET is let through.
		assertEquals( 200, unsignedGet( host + BUCKET + "/acl.txt" ) );
		assertTrue( s3.setObjectAcl( BUCKET, "acl.txt", "private" ) );
		// Back to private: the same unsigned GET is refused.
		assertEquals( 403, unsignedGet( host + BUCKET + "/acl.txt" ) );
		putBlob( "acl/a+b c.txt" );
		assertTrue( s3.setObjectAcl( BUCKET, "acl/a+b c.txt", "public-read" ) );
		// Checked in the blob store, as an unsigned URL with "+" and a space would need encoding.
		assertEquals( BlobAccess.PUBLIC_READ, blobStore.getBlobAccess( BUCKET, "acl/a+b c.txt" ) );
	}

	@Test
	public void bucketListTakesPrefixDelimiterAndMarker() throws Exception {
		putBlob( "list/a&b" );
		putBlob( "list/c" );
		putBlob( "list/sub/d" );
		// With "/" as delimiter "list/sub/d" folds into the common prefix "list/sub/", and
		// "list/a&b" comes back unescaped from "list/a&amp;b".
		assertEquals( Arrays.asList( "list/a&b", "list/c", "list/sub/" ), keys( s3.bucketList( BUCKET, "list/", "/", null, 1000 ) ) );
		// The "&" in the marker must reach the host as part of it, not as a new parameter
		assertEquals( Arrays.asList( "list/c", "list/sub/" ), keys( s3.bucketList( BUCKET, "list/", "/", "list/a&b", 1000 ) ) );

		// A page of 2 holds "list/a&b" and "list/c", so the host says it is truncated and names
		// "list/c" as where to go on.
		S3Result page = s3.bucketList( BUCKET, "list/", "/", null, 2 );
		assertEquals( "true", page.getXmlHeader( "IsTruncated" ) );
		assertEquals( "list/c", page.getXmlHeader( "NextMarker" ) );
	}

	@Test
	public void bucketListAllPagesPastOneThousandKeys() throws Exception {
		// The first page's NextMarker arrives as "many/&amp;998", which sorts after every key
		for ( int i = 0; i < 1001; i++ ) {
			// 1001 keys, "many/&0" to "many/&1000", one more than a page of 1000.
			putBlob( "many/&" + i );
		}
		// All 1001 arrive only when the escaped marker is undone before the next page.
		assertEquals( 1001, s3.bucketListAll( BUCKET, "many/" ).getFiles().size() );
	}

	@Test
	public void bucketListNamesTheBuckets() throws Exception {
		// startHost made only one bucket, so it is the first entry.
		S3File bucket = s3.bucketList().getFiles().get( 0 );
		assertEquals( BUCKET, bucket.getKey() );
		assertNotNull( bucket.getLastModified() );
	}

	@Test
	public void signedUrlReadsUntilItExpires() throws Exception {
		putBlob( "signed.txt" );
		// Taken before the URL is made, in epoch seconds.
		long now = System.currentTimeMillis() / 1000;
		String url = s3.getSignedUrlFromNow( BUCKET, "signed.txt", 60 );
		// Reads the digits of the Expires parameter back out of the URL.
		long expires = Long.parseLong( url.replaceAll( ".*Expires=(\\d+).*", "$1" ) );
		// 60 or 61, as the clock may pass a second between now and the URL's own reading.
		assertTrue( expires - now >= 60 && expires - now <= 61 );
		assertEquals( 200, unsignedGet( url ) );
		// An expiry 10 seconds in the past: the host refuses the URL.
		assertEquals( 403, unsignedGet( s3.getSignedUrl( BUCKET, "signed.txt", now - 10 ) ) );
		putBlob( "signed a+b.txt" );
		// The key's space and "+" must survive in the signed URL.
		assertEquals( 200, unsignedGet( s3.getSignedUrlFromNow( BUCKET, "signed a+b.txt", 60 ) ) );
	}

	@Test
	public void listenerHearsPutAndGetProgress() throws Exception {
		List<String> heard = new ArrayList<String>();
		// S3Listener has one method, so a lambda serves; each call is kept as "name sofar/total".
		S3AwImpl listened = new S3AwImpl( ID, SECRET, host, ( name, bytesSoFar, totalBytes ) -> heard.add( name + " " + bytesSoFar + "/" + totalBytes ) );
		// 20000 bytes in 8192-byte reads gives calls at 8192, 16384 and 20000; the name heard is
		// the last segment of the key.
		listened.put( BUCKET, "progress/p.bin", "application/octet-stream", 20000, new ByteArrayInputStream( new byte[20000] ) );
		assertEquals( "p.bin 20000/20000", heard.get( heard.size() - 1 ) );
		heard.clear();
		listened.get( BUCKET, "progress/p.bin", null );
		// The download total comes from the answer's Content-Length, 20000.
		assertEquals( "p.bin 20000/20000", heard.get( heard.size() - 1 ) );
	}

	@Test
	public void errorStatusGivesS3ExceptionWithCodeBodyAndSignedString() throws Exception {
		// The host answers 404: an S3Exception that is not a connect failure.
		S3Exception missing = assertThrows( S3Exception.class, () -> s3.get( BUCKET, "missing.txt", null ) );
		assertFalse( missing instanceof S3ConnectException );
		// The message holds the code and the host's error body, which names NoSuchKey.
		assertTrue( missing.getMessage().contains( "404" ) && missing.getMessage().contains( "NoSuchKey" ) );

		// A wrong secret makes a signature the host refuses with 403.
		S3Exception refused = assertThrows( S3Exception.class, () -> new S3AwImpl( ID, "wrong-secret", host ).getInfo( BUCKET, "info.txt" ) );
		// A HEAD answer has no body, but the message keeps the string-to-sign, which starts with
		// the method.
		assertTrue( refused.getMessage().contains( "403" ) && refused.getMessage().contains( "HEAD\n" ) );
	}

	@Test
	public void noAnswerGivesS3ConnectException() throws Exception {
		// No answer leaves responseCode at -1, which S3FactoryException turns into
		// S3ConnectException.
		assertThrows( S3ConnectException.class, () -> unanswered.get( BUCKET, "a.txt", null ) );
		// bucketList wraps every exception, its own included, in one catch
		assertThrows( S3ConnectException.class, () -> unanswered.bucketList( BUCKET, null, null, null, 10 ) );
	}

	@Test( expected = FileNotFoundException.class )
	public void missingFileIsNotFound() throws Exception {
		// The file's absence surfaces as FileNotFoundException, not wrapped in S3Exception.
		s3.put( BUCKET, "k", "text/plain", new File( folder.getRoot(), "absent.txt" ) );
	}

	@Test
	public void invalidAclThrowsBeforeAnyRequest() throws Exception {
		// A sent request here would fail to connect; a plain S3Exception shows the ACL was refused
		// first.
		S3Exception e = assertThrows( S3Exception.class, () -> unanswered.setObjectAcl( BUCKET, "k", "everyone" ) );
		assertFalse( e instanceof S3ConnectException );
	}

	// Sent to a host that does not answer, any request would throw instead.
	@Test
	public void nullOrEmptyArgumentsSendNothing() throws Exception {
		// An empty bucket.
		assertFalse( unanswered.put( "", "k", "text/plain", 1, new ByteArrayInputStream( new byte[1] ) ) );
		assertFalse( unanswered.setObjectAcl( "", "k", "private" ) );
		// A null ACL.
		assertFalse( unanswered.setObjectAcl( BUCKET, "k", null ) );
		// An empty destination key.
		assertFalse( unanswered.rename( BUCKET, "k", "" ) );
		assertFalse( unanswered.delete( null, "k" ) );
		// getSignedUrl gives an empty string, not null.
		assertEquals( "", unanswered.getSignedUrl( BUCKET, "", 1 ) );
		assertNull( unanswered.get( BUCKET, null, null ) );
		assertNull( unanswered.getInfo( "", "k" ) );
		assertNull( unanswered.bucketList( "", null, null, null, 10 ) );
		// bucketListAll with no bucket and no prefix.
		assertNull( unanswered.bucketListAll( null, null ) );
	}

	@Test
	public void signsTheKnownExample() throws Exception {
		// No host: this instance only signs.
		S3AwImpl signer = new S3AwImpl( ID, "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY" );
		// A fixed string-to-sign: method, empty Content-MD5 and Content-Type lines, date and
		// resource, each ended by a newline but the last.
		assertEquals( "bWq2s1WEIj+Ydj0vQ697zp+IXMU=", signer.signAmazonString( "GET\n\n\nTue, 27 Mar 2007 19:36:42 +0000\n/johnsmith/photos/puppy.jpg" ) );
	}

}
