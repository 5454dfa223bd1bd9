/*
 * Side-menu fragment whose five buttons pass each tap on to the hosting MainActivity. onCreateView
 * inflates the layout and registers the fragment as the click listener of every button. onClick
 * dispatches by view id to a private helper, which calls the matching MainActivity handler. The
 * helpers do nothing when the fragment is detached or hosted by another activity, so the menu
 * holds no behaviour of its own.
 */
package com.telvalia.V.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvalia.V.R;
import com.telvalia.V.utils.Log;

public class LeftMenu extends Fragment implements View.OnClickListener {
	private Button btnKXWifi;
	private Button btnKXController;
	private Button btnFeedback;
	private Button btnShareTo;
	private Button btnAbout;
	private Log log = new Log(getClass());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent and returned for the fragment manager to attach.
		View view = inflater.inflate(R.layout.left_menu, null);

		btnKXWifi = (Button) view.findViewById(R.id.btn_leftmenu_kx_wifi);
		btnKXWifi.setOnClickListener(this);
		btnKXController = (Button) view
				.findViewById(R.id.btn_leftmenu_kx_controller);
		btnKXController.setOnClickListener(this);
		btnFeedback = (Button) view.findViewById(R.id.btn_leftmenu_feedback);
		btnFeedback.setOnClickListener(this);
		btnShareTo = (Button) view.findViewById(R.id.btn_leftmenu_share_to);
		btnShareTo.setOnClickListener(this);
		btnAbout = (Button) view.findViewById(R.id.btn_leftmenu_about);
		btnAbout.setOnClickListener(this);

		return view;
	}
	/**
	 * onResume and onPause only log, then defer to Fragment.
	 */
	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		log.info("onPause");
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		// Ids not listed fall to default and are ignored.
		switch (v.getId()) {
		case R.id.btn_leftmenu_kx_wifi:
			openKXWifiSetting();
			break;
		case R.id.btn_leftmenu_kx_controller:
			openKXRemoteController();
			break;
		case R.id.btn_leftmenu_feedback:
			feedback();
			break;
		case R.id.btn_leftmenu_share_to:
			shareTo();
			break;
		case R.id.btn_leftmenu_about:
			openAbout();
			break;
		default:
			break;
		}

	}

	/**
	 * getActivity() is null once the fragment is detached, and the instanceof test keeps the cast
	 * from failing under another host; the other four helpers follow the same pattern.
	 */
	private void openKXWifiSetting() {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity a = (MainActivity) getActivity();
			a.onOpenKXWifiSetting();
		}
	}
	private void openKXRemoteController() {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity a = (MainActivity) getActivity();
			a.onOpenKXController();
		}
	}

	private void feedback() {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity a = (MainActivity) getActivity();
			a.onFeedback();
		}
	}

	private void shareTo() {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity a = (MainActivity) getActivity();
			a.onShareTo();
		}
	}

	private void openAbout() {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity a = (MainActivity) getActivity();
			a.onOpenAbout();
		}
	}
}
