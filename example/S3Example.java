/*
 * Example: puts a file through S3AwImpl, lists the bucket, gets the file back, prints its info
 * and a signed URL, renames it and deletes it, printing each result.
 * Arguments: host URL, id, secret, bucket, file (see the README).
 */
import java.io.File;

import org.aw20.amazon.S3AwImpl;
import org.aw20.amazon.S3File;
import org.aw20.amazon.S3Result;

public class S3Example {

	public static void main( String[] args ) throws Exception {
		S3AwImpl s3 = new S3AwImpl( args[1], args[2], args[0] );
		String bucket = args[3];
		File file = new File( args[4] );
		String key = file.getName();

		System.out.println( "put " + key + ": " + s3.put( bucket, key, "text/plain", file ) );

		for ( S3File f : s3.bucketList( bucket, null, null, null, 1000 ).getFiles() ) {
			System.out.println( "listed " + f.getKey() + ", " + f.getSize() + " bytes, " + f.getLastModified() );
		}

		S3Result got = s3.get( bucket, key, null );
		System.out.println( "get " + key + ": " + got.responseCode + ", " + got.fileContents.size() + " bytes" );

		S3Result info = s3.getInfo( bucket, key );
		System.out.println( "info " + key + ": " + info.responseCode + ", ETag " + info.getHttpHeader( "ETag" ) + ", Content-Type " + info.getHttpHeader( "Content-Type" ) );

		System.out.println( "signed URL, an hour: " + s3.getSignedUrlFromNow( bucket, key, 3600 ) );
		System.out.println( "rename to " + key + ".old: " + s3.rename( bucket, key, key + ".old" ) );
		System.out.println( "delete " + key + ".old: " + s3.delete( bucket, key + ".old" ) );
	}

}
