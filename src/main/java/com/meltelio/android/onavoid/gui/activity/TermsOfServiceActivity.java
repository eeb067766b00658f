/*
 * Hosts the terms-of-service fragment and, once the user continues, records the acceptance and
 * moves on to an activity named in the launching intent. The activity listens on the bus only
 * between onResume and onPause, so a ContinueClickedEvent from the fragment is handled only while
 * this activity is in the foreground. intentForActivity builds the intent that names the next
 * activity.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.gui.TermsOfServiceFragment;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

import javax.inject.Inject;

public class TermsOfServiceActivity extends BaseFragmentActivity  {
	
	@Inject SystemRepository systemRepository;
	@Inject Bus bus;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		DaggerInjector.inject(this);
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_terms);
        getSupportFragmentManager().beginTransaction().replace(
            R.id.fragment_placeholder, 
            TermsOfServiceFragment.newInstanceFromIntent(
               getIntent(), 
               false)).commit();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	bus.register(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	bus.unregister(this);
    }
    
    @Subscribe
    public void continueClicked(TermsOfServiceFragment.ContinueClickedEvent __) {
		// The acceptance is stored first, then the next activity is started if one was named; this
		// activity finishes either way.
		systemRepository.acceptedTermsOfService().set(true);
        startActivityIfPassedInIntent(this, getIntent(), "next_activity");
        finish();
    }

	private static void startActivityIfPassedInIntent(Context context, Intent sourceIntent, String extra) {
		if (sourceIntent != null && sourceIntent.hasExtra(extra)) {
			Serializable extraValue = sourceIntent.getSerializableExtra(extra);
			// Only a Class object naming an Activity subclass is launched; any other value, or no
			// extra at all, starts nothing.
			if (extraValue instanceof Class && Activity.class.isAssignableFrom((Class) extraValue)) {
				context.startActivity(new Intent(context, (Class) extraValue));
			}
		}
	}
    
    public static Intent intentForActivity(Context source, Class<? extends Activity> activity) {
    	// The class is stored as a Serializable extra under the same key that continueClicked
    	// reads.
    	return new Intent(source, TermsOfServiceActivity.class).putExtra("next_activity", activity);
    }
    
    public static TermsOfServiceFragment.IntentBuilder intent(Context source) {
    	return new TermsOfServiceFragment.IntentBuilder(source, TermsOfServiceActivity.class);
    }
}
