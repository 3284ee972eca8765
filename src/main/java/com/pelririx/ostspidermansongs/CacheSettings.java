/*
 * Both switches always return true, so every check made on them passes.
 */
package com.pelririx.ostspidermansongs;

/**
 * The audio cache's settings.
 */
public class CacheSettings {

    /** Caching is on: tracks may be downloaded, deleted and checked on disk. */
    public static boolean isEnabled() {
        return true;
    }

    /** Downloads left QUEUED are started again. */
    public static boolean isAutoResumeEnabled() {
        return true;
    }
}
