/*
 * Decides whether the introduction screen is shown, from a stored flag and an app-wide switch, and
 * lets that flag be changed. It also runs identity registration on demand. forceRegistration
 * reports success at once if the identity is already registered. Otherwise it shows a DelayDialog
 * and starts the RegistrationManager on a new thread. The dialog's callback reports the result by
 * checking the repository again.
 */
package com.meltelio.android.onavoid.gui.adapter;

import android.app.Activity;
import android.widget.Toast;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.DelayDialog;
import com.meltelio.android.onavoid.service.RegistrationManager;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import javax.inject.Inject;

public class IntroductionScreenAdapter {	
	
    /**
     * Shared singleton; the constructor refreshes its preferences before any of the checks below
     * read them.
     */
    private SystemRepository repository = SystemRepository.getInstance();
    /**
     * Created once per adapter and reused as the Runnable for every registration thread started by
     * forceRegistration.
     */
    private RegistrationManager registrationManager;
    private Thread registrationThread;
    private DelayDialog registrationDialog;
    
    /**
     * Checks if the introduction screen should appear or the main activity
     */
    public static boolean shouldPopupIntroduction(SystemRepository systemRepository) {
    	// Both the stored per-device flag and the app-wide AppConsts switch must be true for the
    	// introduction to show.
    	boolean shouldShowIntroduction = systemRepository.getShouldShowIntroductionScreen() 
    			&& AppConsts.getInstance().isIntroductionScreenEnabled();
        Logger.i("shouldShowIntroduction=" + shouldShowIntroduction);
        return shouldShowIntroduction;
    }

    public void setPopupIntroduction(boolean shouldShowIntroduction) {
        Logger.i("Setting shouldShowIntroduction to " + shouldShowIntroduction);
        repository.setShouldShowIntroductionScreen(shouldShowIntroduction);
    }
    
    @Inject public IntroductionScreenAdapter(RegistrationManager.Factory registrationManagerFactory) {
    	this.repository.refreshPreferences();
        // The factory is called with false; the same manager instance serves every later
        // registration attempt.
        this.registrationManager = registrationManagerFactory.create(false);
        this.registrationThread = null; // Lazy-initialized
        this.registrationDialog = null;
    }
    
    public void forceRegistration(final Activity activity, final RegistrationResultListener listener) {
    	Logger.d("called");
    	try {
    		// An already registered identity skips the dialog and the thread, and the listener is
    		// called synchronously with true.
    		if (repository.isIdentityRegistered()) {
    			listener.onRegistrationResult(true);
    			return;
    		}
    		
    		registrationDialog = new DelayDialog(activity, 
    											 activity.getString(R.string.registring_progress_title),
    											 activity.getString(R.string.registring_progress_message),
    											 new Runnable() {
    													@Override
    													public void run() {
    														// The result is read from the repository when
    														// DelayDialog runs this callback, not from the
    														// thread.
    														if (repository.isIdentityRegistered()) {
    															// Registration successful
    															Toast.makeText(activity, R.string.registration_succeeded, Toast.LENGTH_SHORT).show();
    															listener.onRegistrationResult(true);
    														} else {
    															listener.onRegistrationResult(false);
    														}
    													}
    		});
    		
    		// The dialog is shown before the thread starts, so it is up while registration runs.
    		registrationDialog.show(5000L);
    		
    		// A still-running earlier thread is only logged; a new thread is started on the same
    		// manager regardless.
    		if ((registrationThread != null) && (registrationThread.isAlive())) {
    			Logger.w("Registration is already running! May be stuck...?");
    		}
    		
    		registrationThread = new Thread(registrationManager);
    		registrationThread.start();
    		Logger.d("Done");
    	} catch (Exception e) {
    		// On any exception the listener still gets exactly one answer, the current
    		// registration state from the repository.
    		ExceptionLogger.logException(e);
    		listener.onRegistrationResult(repository.isIdentityRegistered());
    	}
    }
    
    /**
     * Callers may receive the result either synchronously on the calling thread (already
     * registered, or an exception) or later from the dialog callback.
     */
    public static interface RegistrationResultListener {
    	public void onRegistrationResult(boolean success);
    }
}
