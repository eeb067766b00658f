/*
 * Sets up the process when the application starts: crash reporting, the shared service context,
 * and the dependency injector with the common module and this app's module. The repeating alarms
 * are scheduled last.
 */
package com.meltelio.android.onavoid;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;
import com.meltelio.android.common.CommonModule;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.service.ServiceContext;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.receivers.RepeatingAlarmScheduler;

public class MeltelioExtendApplication extends Application {
	
	@Override
	public void onCreate() {
		
		Logger.d("application created");
		
		// Crash reporting comes first, so that an exception thrown by the steps after it can reach
		// the reporter.
		BugSenseHandler.setup(this, AppConsts.BUGSENSE_API_KEY);
		ServiceContext.set(getApplicationContext());
		DaggerInjector.init(new CommonModule(this), new ExtendModule(new ExtendAppConsts()));
		
		super.onCreate();

		// The receiver keeps its registry per process, so every process start schedules again.
		RepeatingAlarmScheduler.scheduleAlarms(this);
	}
	
}
