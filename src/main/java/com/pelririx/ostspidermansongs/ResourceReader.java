/*
 * Integer codes passed to track-info failure callbacks. 0 means no error, each failure kind has
 * its own negative value, and 1 and 2 stand apart as positive codes.
 */
package com.pelririx.ostspidermansongs;

/**
 * Error codes of the track-info tasks (TrackInfoTask.Listener.onResourceException,
 * DownloadCallbacks.DownloadListener.onError); -1 and -3 mean the address itself is bad.
 */
public class ResourceReader {
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_COULD_NOT_CONNECT = -1;
    public static final int ERROR_CONNECTION_TIMED_OUT = -2;
    public static final int ERROR_UNKNOWN_HOST = -3;
    public static final int ERROR_IO_EXCEPTION = -4;
    public static final int ERROR_LOAD_FAILED = -5;
    public static final int ERROR_MISSING_URL = -6;
    public static final int ERROR_UNKNOWN = -7;
    public static final int ERROR_PENDING = 1;
    public static final int ERROR_KEEP_GOING = 2;
}
