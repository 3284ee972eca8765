/*
 * Application subclass that prepares the process at startup. It installs multidex support when the
 * base context attaches. In onCreate it stores the resources and the application context in static
 * fields, then reads the AppServices and AppComponents holder instances around a call to
 * AdManager.initialize.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private RefWatcher instanceHolder;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so secondary dex files can be loaded before other app classes are
		// used.
		MultiDex.install(this);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        this.instanceHolder = RefWatcher.DISABLED;
        this.resources = this.getResources();
        this.appContext = this.getApplicationContext();
        // Touch the singletons so they are created at startup
        AppServices services = AppServices.InstanceHolder.INSTANCE;
        services = AppServices.InstanceHolder.INSTANCE;
        services = AppServices.InstanceHolder.INSTANCE;
        services = AppServices.InstanceHolder.INSTANCE;
        AdManager.initialize(this);
        AppComponents components = AppComponents.InstanceHolder.INSTANCE;
        components = AppComponents.InstanceHolder.INSTANCE;
    }
}
