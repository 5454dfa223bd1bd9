/*
 * Shows a splash layout for three seconds each time it comes to the front, then opens the main
 * activity and finishes itself. The timed start is posted on the window's decor view in onResume
 * and removed in onPause, so leaving early cancels it and coming back restarts the full delay.
 * Analytics session calls are skipped in debug mode, and every key press is consumed while the
 * splash shows.
 */
package com.telvalia.V.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.Vitamio;

public class SplashyScreen extends BaseActivity
{
	/**
	 * Delay in milliseconds, as postDelayed expects.
	 */
	public static final int	timeShowDuration = 3000;
	private ImageView imageViewAd;

	private class InitTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object...params) {
			return Vitamio.isInitialized(getApplicationContext());
		}
	}

	private Runnable runnableStartMain = new Runnable() {
		@Override
		public void run() {
			openMainPage();
		}
	};

	private void openMainPage()
	{
		Intent i = new Intent(this,MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashy_activity);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!Utils.isDebugMode(getApplicationContext())) {
			MobclickAgent.onResume(this);
		}

		this.getWindow().getDecorView().postDelayed(runnableStartMain, timeShowDuration);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		//,umeng analytic
		if (!Utils.isDebugMode(getApplicationContext())) {
			MobclickAgent.onPause(this);
		}
		this.getWindow().getDecorView().removeCallbacks(runnableStartMain);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return true; 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Inflates the layout again after a configuration change the activity handles itself, so
		// it picks up resources for the new configuration.
		setContentView(R.layout.splashy_activity);
	}

}
