package com.telvalia.V.content.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's pages. MainActivity hands each back press to the page shown first.
 */
public class BaseFragment extends Fragment {

	/**
	 * Returns true when the page handled the back press itself (e.g. went up one level); false
	 * lets the activity handle it. The default handles nothing.
	 */
	public boolean onBackUpPressed() {
		return false;
	}
}
