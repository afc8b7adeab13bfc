/*
 * States a track's download can be in; getState produces four of them.
 */
package com.talsavex.download;

public enum DownloadState {
	NOT_START, LOADING, FINISHED, FAIL, IMPOSSIBLE
}
