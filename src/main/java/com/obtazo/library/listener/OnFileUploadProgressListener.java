/*
 * Callback for upload progress: bytes sent so far, total size and an int progress value.
 */
package com.obtazo.library.listener;

public interface OnFileUploadProgressListener {

	void transferred(long hasTransfer, long allSize, int progress);

}
