/*
 * Hosts the KX Wi-Fi settings screen: it sets up a toolbar with an up button, places a
 * FragmentKXWifiController in the fragment container, and reports resume and pause to
 * MobclickAgent analytics except in debug mode.
 */
package com.telvalia.kx.controller;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class ActivityKXWifiController extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kx_wifi_controller);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.activity_title_kx_wifi_setting);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The fragment is added only when the layout has this container; otherwise the screen
		// shows just the toolbar.
		if (findViewById(R.id.activity_main_fragment_container) != null) 
		{
			FragmentKXWifiController fragmentStartPage = new FragmentKXWifiController();
			// The fragment class name is its tag. commitAllowingStateLoss lets the commit proceed
			// even after the state has been saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_fragment_container,
					fragmentStartPage, FragmentKXWifiController.class.getName()).commitAllowingStateLoss();
		}
		

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Analytics sessions are tracked only in non-debug builds, so the onResume/onPause pair
		// stays balanced.
		if (!Utils.isDebugMode(getApplicationContext()))
		{
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!Utils.isDebugMode(getApplicationContext()))
		{
			MobclickAgent.onPause(this);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}
	
	
}
