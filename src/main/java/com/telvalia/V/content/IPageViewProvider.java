/*
 * Contract for a page that supplies its own view, title and key-up handling.
 */
package com.telvalia.V.content;

import android.view.KeyEvent;
import android.view.View;

public interface IPageViewProvider {
	public abstract View getView();
	public abstract boolean onKeyUp(int keyCode, KeyEvent event);
	public abstract String getTitle();
}
