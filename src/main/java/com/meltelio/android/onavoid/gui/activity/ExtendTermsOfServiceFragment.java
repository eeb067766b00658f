/*
 * Extends the terms fragment so the selected tab label is styled differently. On a change of tab,
 * the new label gets TextStyle5 and the previous one goes back to TextStyle4. Selecting the tab
 * already selected changes nothing. The loading-finished handler is declared again here with
 * @Subscribe and passes the event to the parent.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.widget.TextView;

import com.meltelio.android.common.gui.TermsOfServiceFragment;
import com.meltelio.android.common.gui.TextViewerFragment;
import com.meltelio.android.onavoics.R;
import com.squareup.otto.Subscribe;

public class ExtendTermsOfServiceFragment extends TermsOfServiceFragment {
    /**
     * -1 means nothing has been selected yet, so the first selection restyles only the new tab.
     */
    private int lastTab = -1;

    @Override
    protected void onTabSelected(int position) {
        super.onTabSelected(position);
        if (position != lastTab) {

            TextView newTextView = getTextViewByIndex(position);
            if (null != newTextView) {
                newTextView.setTextAppearance(getActivity(), R.style.TextStyle5);
                newTextView.invalidate();
            }

            if (lastTab >= 0) {
                TextView oldTextView = getTextViewByIndex(lastTab);

                if (null != oldTextView) {
                    oldTextView.setTextAppearance(getActivity(), R.style.TextStyle4);
                    oldTextView.invalidate();
                }
            }
            lastTab = position;
        }
    }

    private TextView getTextViewByIndex(int index) {
        // Index 0 maps to the privacy tab and every other index to the terms tab.
        return (TextView) (index == 0 ? getView().findViewById(R.id.tab_privacy) : getView().findViewById(R.id.tab_terms));
    }

    @Override
    @Subscribe
    public void textViewerFragmentFinishedLoading(TextViewerFragment.FinishedLoadingEvent event) {
        super.textViewerFragmentFinishedLoading(event);
    }
}
