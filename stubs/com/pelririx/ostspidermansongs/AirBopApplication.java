package com.pelririx.ostspidermansongs;

import android.app.Application;

/**
 * Stand-in for the push-notification service's Application base class. The push service is not
 * part of this build: this plain Application registers for nothing and sends nothing.
 */
public class AirBopApplication extends Application {
}
