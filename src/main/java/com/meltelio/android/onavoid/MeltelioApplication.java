package com.meltelio.android.onavoid;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;
import com.meltelio.android.common.service.ServiceContext;
import com.meltelio.android.common.utils.Logger;

public class MeltelioApplication extends Application {
	
	@Override
	public void onCreate() {
		
		Logger.d("application created");
		
		BugSenseHandler.setup(this, AppConsts.BUGSENSE_API_KEY);
		ServiceContext.set(getApplicationContext());
		
		super.onCreate();
	}
	
}
