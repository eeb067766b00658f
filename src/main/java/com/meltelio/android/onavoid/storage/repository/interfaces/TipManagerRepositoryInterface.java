package com.meltelio.android.onavoid.storage.repository.interfaces;

import com.meltelio.android.onavoid.gui.Tip;

/**
 * Remembers which tips were already shown.
 */
public interface TipManagerRepositoryInterface {

	public boolean shouldDisplayTip(Tip tip);
	public void markTipDisplayed(Tip tip);

}
