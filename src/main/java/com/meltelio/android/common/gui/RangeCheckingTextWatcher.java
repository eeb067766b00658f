/*
 * Keeps an EditText's number within [min, max] after every edit, then runs an optional callback.
 * Blank or unparseable input is cleared and shows min as hint, values below min are cleared the
 * same way, and values above max are replaced by max.
 */
package com.meltelio.android.common.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class RangeCheckingTextWatcher implements TextWatcher {

    private final EditText  editText;
    private final float      min, max;
    private final Runnable afterChange;

    public RangeCheckingTextWatcher(final EditText editText, final float min, final float max) {
        this(editText, min, max, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public RangeCheckingTextWatcher(final EditText editText, final float min, final float max, final Runnable afterChange) {
        this.editText = editText;
        this.min = min;
        this.max = max;
        // A null callback fails here with NullPointerException; the three-argument constructor
        // passes a no-op.
        this.afterChange = Preconditions.checkNotNull(afterChange);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Do nothing
    }

    private void initLowerBound() {
        editText.setText("");
        editText.setHint(Float.toString(min));
    }

    private void initUpperBound() {
        editText.setText(Float.toString(max));
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Detached so that setText in the bound helpers does not re-enter this method.
        editText.removeTextChangedListener(this);
        /** Always add listener again at the end ! (exception also) */
        try {
            // An empty field falls back to the hint, so after a reset the hint min is read and
            // passes unchanged.
            final Optional<Float> enteredValue = GUIUtils.parseFloat(GUIUtils.extractTextOrHintFromTextView(editText));
            if (!enteredValue.isPresent()) {
                initLowerBound();
            } else if (enteredValue.get().floatValue() < min) {
                initLowerBound();
            } else if (enteredValue.get().floatValue() > max) {
                // With min 0 and max 100, "150" becomes "100.0" and "-5" becomes empty with hint
                // "0.0".
                initUpperBound();
            }
            afterChange.run();
        } finally {
            editText.addTextChangedListener(this);
        }
    }
}
