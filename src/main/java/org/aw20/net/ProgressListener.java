/*
 * Passes the byte counts of one transfer on to an S3Listener, with the name of the file.
 */
package org.aw20.net;

import org.aw20.amazon.S3Listener;

public class ProgressListener {

	private S3Listener listener;
	private String fileName;

	public ProgressListener( S3Listener listener, String fileName ) {
		this.listener = listener;
		this.fileName = fileName;
	}

	/**
	 * totalBytes is -1 when the length is not known.
	 */
	public void onProgress( long bytesSoFar, long totalBytes ) {
		listener.onProgress( fileName, bytesSoFar, totalBytes );
	}

}
