/*
 * Screen shown before the VPN is approved: it hosts a PreVpnViewFragment configured from the
 * launching intent's extras (target activity, initiator, immediate confirmation), with a different
 * title when the device has rebooted since the last approval. IntentBuilder writes those extras
 * under private keys, and the private getters read them back during onCreate. Rage-shake detection
 * runs only between onResume and onPause.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.meltelio.android.common.rageshake.RageShake;
import com.meltelio.android.common.utils.BootUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.utils.TabletUtils;

import java.util.Date;

public class PreVpnActivity extends Activity 
{
	private SystemRepository systemRepository;
	private RageShake rageShake;
	
	/**
	 * DEFAULT leaves the fragment's title null; BOOT puts in the recently-restarted string.
	 */
	private static enum ChangeTitleCommand {
		DEFAULT, BOOT
	}
	
	private PreVpnViewFragment preVpnViewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Logger.d("called");
		super.onCreate(savedInstanceState);
		
		// Must be set before getFragment, which reads the last approval time through it.
		systemRepository = SystemRepository.getInstance();
		
		preVpnViewFragment = getFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replaces a fragment restored on recreation. Placed before setContentView: commit only
		// schedules the transaction, so the container from the layout exists by the time it runs.
		fragmentTransaction.replace(R.id.pre_vpn_layout, preVpnViewFragment);
		fragmentTransaction.commit();
		
		setContentView(R.layout.pre_vpn_screen_layout);
		// Only tablets are switched to user-controlled orientation.
		if (TabletUtils.isTablet(this))	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		
		// Created here, started in onResume and stopped in onPause.
		rageShake = new RageShake(this);
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  rageShake.start();
	}
	
	@Override
	protected void onPause() {
	  super.onPause();
	  rageShake.stop();
	}

	private PreVpnViewFragment getFragment() 
	{	
		// Stays null for DEFAULT, because the switch has only a BOOT case.
		CharSequence updatedTitle = null;
		
		switch (getChangeTitleCommand()) {
		case BOOT:
			updatedTitle = getString(R.string.pre_vpn_title_recently_restarted);
			break;
		}
		
		// Among the positional arguments, the title, the target class, the immediate-confirm flag
		// and the initiator come from this activity.
		return PreVpnViewFragment.newInstance(updatedTitle,
				false, true, true, getTargetActivityClass(),
				null, null,
				shouldConfirmImmediately(), true, getInitiatedBy());
	}

	private ChangeTitleCommand getChangeTitleCommand() {
		
		// A value of -1 means no approval time has been recorded.
		long lastApprovalTime = systemRepository.getLastVpnApprovalTime();
		
		// here we have a case when user disconnects manually, or restart device.
		if(lastApprovalTime == -1){
			Logger.w("VPN was never approved before (weird..), using default title");
			return ChangeTitleCommand.DEFAULT;
		}
		
		Date lastApprovalDate = new Date(lastApprovalTime);
		
		// If the last approval came after the current boot, the VPN was turned off manually;
		// otherwise a restart happened in between and the boot title is used.
		if (BootUtils.wasOnCurrentBoot(lastApprovalDate)) {
			Logger.dfmt("VPN was disconnected manually (lastApprovalDate='%s')", lastApprovalDate);
			return ChangeTitleCommand.DEFAULT;
		}
			
		Logger.dfmt("Restart occured since last approval '%s'", lastApprovalDate);
		return ChangeTitleCommand.BOOT;
	}

	private Class<?> getTargetActivityClass() 
	{
		Intent intent = getIntent();
		
		// Returns null for a missing intent, a missing extra, or an extra that is not a Class.
		Object extra = (intent == null) ? null : intent.getSerializableExtra(IntentBuilder.TARGET_ACTIVITY_EXTRA);
		
		if (extra instanceof Class)
			return (Class<?>) extra;

		return null;
	}
	
	private String getInitiatedBy()
	{
		Intent intent = getIntent();
		
		// "" when there is no intent or the intent lacks the extra.
		return (intent == null) ? "" : Strings.nullToEmpty(intent.getStringExtra(IntentBuilder.INITIATED_BY_EXTRA));
	}

	private boolean shouldConfirmImmediately() {
		Intent intent = getIntent();
		// Defaults to false when there is no intent or no flag.
		return (intent != null) ? intent.getBooleanExtra(IntentBuilder.CONFIRM_IMMEDIATELY_EXTRA, false) : false;
	}
	
	public static void startAndShowConfirmationImmediately(Activity activity) {
		// Only the confirm flag is set, so the fragment gets a null target class and an empty
		// initiator.
		activity.startActivity(intent(activity).confirmImmediately().build());
	}
	
	public static IntentBuilder intent(Context context) {
		return new IntentBuilder(context);
	}
	
	public static class IntentBuilder {

		/**
		 * The keys are private to the builder, and the enclosing activity can still read them
		 * because the builder is nested inside it.
		 */
		private static final String TARGET_ACTIVITY_EXTRA = "ExtraTargetActivity";
		private static final String INITIATED_BY_EXTRA = "ExtraInitiatedBy";
		private static final String CONFIRM_IMMEDIATELY_EXTRA = "ExtraConfirmImmediately";
		
		private final Intent intent;

		private IntentBuilder(Context context) {
			intent = new Intent(context, PreVpnActivity.class);
		}
		
		public IntentBuilder withTargetActivityClass(Class<? extends Activity> targetActivityClass) {
			// Class is Serializable, so it is stored as a serializable extra, which is why
			// getTargetActivityClass reads it with getSerializableExtra.
			intent.putExtra(TARGET_ACTIVITY_EXTRA, targetActivityClass);
			return this;
		}
		
		public IntentBuilder withInitiator(String initiatedBy) {
			intent.putExtra(INITIATED_BY_EXTRA, initiatedBy);
			return this;
		}
		
		public IntentBuilder confirmImmediately() {
			intent.putExtra(CONFIRM_IMMEDIATELY_EXTRA, true);
			return this;
		}
		
		/**
		 * Returns the same Intent instance each time, so builder calls made after build still
		 * change it.
		 */
		public Intent build() {
			return intent;
		}
	}
}
