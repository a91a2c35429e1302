/*
 * Installs MultiDex as the base context is attached, then in onCreate stores static handles to the
 * application context and resources and creates the settings and services singletons around a call
 * to AppInitializer.initialize().
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication 
{
	private static Context appContext;
	private static Resources resources;
    private RefWatcher refWatcher;

	/**
	 * Returns null until onCreate has run.
	 */
	static Context getAppContext()
	{
		return appContext;
	}
	
    @Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		
		MultiDex.install( this );
	}
    
	@Override
	public void onCreate() 
	{
		super.onCreate();

		// Uses the disabled watcher, so no leak watching takes place.
		refWatcher = RefWatcher.DISABLED;

	    resources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		AppSettings settings = AppSettings.Holder.INSTANCE;
		
		// Settings are created before the initializer runs and services after it.
		AppInitializer.initialize();
		
		AppServices services = AppServices.Holder.INSTANCE;
	}

}
