/*
 * Holds one AppServices instance, which the JVM builds the first time InstanceHolder is used.
 */
package com.pelririx.ostspidermansongs;

/**
 * App-wide services, created once at start-up by AndromoApplication.
 */
public class AppServices {

    static final class InstanceHolder {
        static final AppServices INSTANCE = new AppServices();
    }
}
