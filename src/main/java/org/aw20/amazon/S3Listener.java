/*
 * Implemented by a caller to hear how far an upload or a download has got.
 */
package org.aw20.amazon;

public interface S3Listener {

	/**
	 * totalBytes is -1 when the host sent no length.
	 */
	public void onProgress( String fileName, long bytesSoFar, long totalBytes );

}
