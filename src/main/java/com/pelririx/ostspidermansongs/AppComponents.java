/*
 * Holds one AppComponents instance, which the JVM builds the first time InstanceHolder is used.
 */
package com.pelririx.ostspidermansongs;

/**
 * App-wide components, created once at start-up by AndromoApplication.
 */
public class AppComponents {

    static final class InstanceHolder {
        static final AppComponents INSTANCE = new AppComponents();
    }
}
