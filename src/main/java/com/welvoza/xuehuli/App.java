/*
 * Registers one ActivityLifecycleListenter for the whole process as the application starts, before
 * any activity is created.
 */
package com.welvoza.xuehuli;

import android.app.Application;

import com.talmenix.ActivityLifecycleListenter;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleListenter());
	}
}
