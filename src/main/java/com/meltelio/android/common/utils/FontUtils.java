/*
 * Applies one typeface to a view tree. TextViews get it directly with subpixel rendering switched
 * on, and ViewGroups are walked recursively so every nested TextView is reached. Fonts come from
 * the Font enum, whose typefaces are created once when the enum loads.
 */
package com.meltelio.android.common.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
	public enum Font{
		ROBOTO_BOLD(Typeface.DEFAULT_BOLD),
		/**
		 * Resolved by the family name sans-serif-light rather than a built-in constant.
		 */
		ROBOTO_LIGHT(Typeface.create("sans-serif-light", Typeface.NORMAL)),
		ROBOTO_REGULAR(Typeface.DEFAULT);

		public final Typeface typeface;

		private Font(Typeface typeface) {
			this.typeface = typeface;
		}
	}

	public static void setFontForChildren(View view, Font fontType) {
		setFontForChildren(view, getFont(view.getContext(), fontType));
	}

	public static void setFontForChildren(View view, Typeface font) {
		// TextView subclasses such as Button and EditText also match here, and they are not
		// descended into.
		if (view instanceof TextView) {
			setCustomTypeface((TextView) view, font);
		}
		else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
				View child = viewGroup.getChildAt(i);
				setFontForChildren(child, font);
			}
		}
	}

	private static void setCustomTypeface(TextView textView, Typeface font) {
		textView.setTypeface(font);
		// ORs in the subpixel flag so paint flags already set stay in place.
		textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	public static Typeface getFont(Context ctx, Font fontType) {
		return fontType.typeface;
	}
}
