/*
 * Shows a dialog-styled thank-you screen that either sends the user to this app's Play Store page
 * or closes. Each choice logs an event and sets the activity result. The injected eventer must be
 * in place before either button or Back can fire.
 */
package com.meltelio.android.common.starrating;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.R;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.FontUtils;

import javax.inject.Inject;

public class InternalStarRatingThankYouDialog extends FragmentActivity {

    @Inject Eventer eventer;

	private Button thankYouSubmitButton;
	private Button thankYouCancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Injection runs first so eventer is set before any click handler can use it; setTheme
        // also comes before super.onCreate so the theme applies to the window.
        DaggerInjector.inject(this);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // On API levels above Gingerbread MR1 the Holo dialog theme is applied; older devices keep
        // their existing theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_star_rating_thank_you_dialog);
		initView();
	}

	@Override
	public void onBackPressed() {
		// Back first pops a fragment from the back stack; only when nothing was popped does it
		// count as a cancel.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			onCancel();
		}
	}

	private void initView() {
		FontUtils.setFontForChildren(findViewById(R.id.star_rating_thank_you_dialog),
				FontUtils.Font.ROBOTO_LIGHT);
		FontUtils.setFontForChildren(findViewById(R.id.thank_you_submit_btn),
				FontUtils.Font.ROBOTO_REGULAR);
		FontUtils.setFontForChildren(findViewById(R.id.thank_you_cancel_btn),
				FontUtils.Font.ROBOTO_REGULAR);

		thankYouSubmitButton = (Button) findViewById(R.id.thank_you_submit_btn);
		thankYouSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSend();
			}
		});

		thankYouCancelButton = (Button) findViewById(R.id.thank_you_cancel_btn);
		thankYouCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	private void onSend() {
        eventer.addEvent("internal_star_rating_app_store_redirect");
		// Opens the store listing for the package name from AppConsts, then reports RESULT_OK and
		// closes.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String
                .format("http://play.google.com/store/apps/details?id=%s", AppConsts.getInstance().getAppPackageName())));
		startActivity(intent);
		setResult(android.app.Activity.RESULT_OK);
		finish();
	}

	private void onCancel() {
        eventer.addEvent("internal_star_rating_app_store_canceled");
		setResult(android.app.Activity.RESULT_CANCELED);
		finish();
	}
}
