/*
 * Lets the user pick a DLNA renderer for files passed in the intent, then either returns the
 * chosen UDN to the caller or starts playback on that renderer. onCreate reads the intent extras
 * and binds the UPnP service. onServiceConnected fills the list from the registry's current
 * devices, registers this activity as a registry listener and starts a search. Registry callbacks
 * go through deviceAdded and deviceRemoved, which post to the UI thread and edit the list shared
 * with DlnaDmrListAdapter under syncListObj. Only devices whose root offers an AVTransport service
 * are listed, plus an optional local-device entry at the top.
 */
package com.telvalia.V.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.telvalia.V.App;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.utils.Log;

import java.util.ArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class DlnaDmrPicker extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ServiceConnection, RegistryListener {
	private Log log = new Log(getClass());

	private Button mButtonRefresh, mButtonCancel;
	private ListView listViewDlnaDmr;
	private AndroidUpnpService dlnaService;
	/**
	 * Rows of the list; each entry is a root device, and an update for a known UDN replaces its
	 * entry in place.
	 */
	private ArrayList<RemoteDevice> remoteDevices;
	private DlnaDmrListAdapter dmrListAdapter;
	private String request;

	private ArrayList<FileItem> mFileItems;
	/**
	 * Start position within mFileItems, passed on to whichever player is opened.
	 */
	private int mPlayIndex = 0;

	// intent_for_result 为true时点open直接返回选中的设备UDN
	private boolean isForResult = false;

	/**
	 * File type from the intent, compared with FileItem.ItemType constants; -1 when the extra is
	 * absent.
	 */
	private int itemType = -1;
	/**
	 * When true, a placeholder local device is put at the top of the list so the files can be
	 * played on this phone.
	 */
	private boolean hasLocal = false;

	private Object syncListObj = new Object(); // 多线程同步锁

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Build.VERSION.SDK_INT >= 11){
		setFinishOnTouchOutside(false);}				//  点击对话框外部时不关闭
		
		// The list and adapter exist before the service is bound, so the first callbacks always
		// find them ready.
		remoteDevices = new ArrayList<RemoteDevice>();
		dmrListAdapter = new DlnaDmrListAdapter(this, remoteDevices);

		setContentView(R.layout.page_dlna_dmr_list);

		listViewDlnaDmr = (ListView) findViewById(R.id.page_dlna_dmr_list);
		listViewDlnaDmr.setAdapter(dmrListAdapter);
		listViewDlnaDmr.setOnItemClickListener(this);

		mButtonRefresh = (Button) findViewById(R.id.page_dlna_dmr_refresh);
		mButtonRefresh.setOnClickListener(this);

		mButtonCancel = (Button) findViewById(R.id.page_dlna_dmr_cancel);
		mButtonCancel.setOnClickListener(this);

		// Extras are read before binding, so onServiceConnected already sees hasLocal.
		handleIntent(getIntent());
		Intent serviceIntent = new Intent(this, DlnaServiceImp.class);
		// 绑定DLNA服务，连接成功后回调onServiceConnected
		bindService(serviceIntent, this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		log.info("onDestroy");
		super.onDestroy();

		// dlnaService is null if the connection never completed or was lost; removing the listener
		// stops registry callbacks from reaching the closed activity.
		if (dlnaService != null) {
			dlnaService.getRegistry().removeListener(this);
		}
		unbindService(this);		//解除与service的绑定
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Also called from onNewIntent; each call overwrites all five settings, with defaults for
	 * missing extras. The list is not rebuilt here, so a new hasLocal value takes effect only on
	 * the next service connection.
	 */
	private void handleIntent(Intent intent) {
		isForResult = intent.getBooleanExtra(App.Key_Intent_For_Result, false);
		mPlayIndex = intent.getIntExtra(App.Key_Intent_FileItemList_Index, 0);
		mFileItems = intent.getParcelableArrayListExtra(App.Key_Intent_FileItemList);
		itemType = intent.getIntExtra(App.Key_Intent_FileItemList_Type, -1);
		hasLocal = intent.getBooleanExtra(App.Key_Intent_Dlna_Picker_With_local, false);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		log.info("onServiceConnected");
		// service的onBind返回的binder即为AndroidUpnpService
		dlnaService = (AndroidUpnpService) service;
		// Clearing first keeps a reconnect from duplicating rows; the local entry goes in before
		// the registry devices so it sits at position 0.
		remoteDevices.clear();
		if (hasLocal) {
			addLocalDevice(remoteDevices);
		}
		for (Device device : dlnaService.getRegistry().getDevices()) {
			if (device instanceof RemoteDevice) {
				deviceAdded((RemoteDevice) device);
			}
		}

		// The listener is added after the snapshot of known devices, and the search that follows
		// makes answering renderers arrive through remoteDeviceAdded.
		dlnaService.getRegistry().addListener(this);

		dlnaService.getControlPoint().search();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		log.info("onServiceDisconnected");
		dlnaService = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.page_dlna_dmr_refresh:
			if (dlnaService != null) {
				// Drops every remote device from the registry and searches again, so only
				// renderers that still answer come back.
				dlnaService.getRegistry().removeAllRemoteDevices();
				dlnaService.getControlPoint().search();
			}
			break;

		case R.id.page_dlna_dmr_cancel:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// index is the list position; when hasLocal is set, position 0 is the placeholder whose
		// UDN is "local-device".
		RemoteDevice selectDevice = remoteDevices.get(index);
		String selectUdn = selectDevice.getRoot().getIdentity().getUdn()
				.getIdentifierString();

		// In result mode only the UDN goes back to the caller, and the file list is not used;
		// finish below delivers the result.
		if (isForResult) {
			
			Intent intent = new Intent();
			intent.putExtra(App.Key_Intent_DLNA_UDN, selectUdn);
			setResult(RESULT_OK, intent);
			
		} else if (itemType == FileItem.ItemType.IMAGE) {

			// Images open the image viewer with the chosen renderer instead of the control
			// activity.
			Intent intent = new Intent(this, ShowImage.class);
			intent.putExtra(App.Key_Intent_DLNA_UDN, selectUdn);
			intent.putExtra(App.Key_Intent_FileItemList_Index, mPlayIndex);
			intent.putExtra(App.Key_Intent_FileItemList, mFileItems);
			// If ShowImage is already on top, it is reused and receives this intent through
			// onNewIntent instead of a new instance starting.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
			// "local-device" is the UDN given by addLocalDevice. Audio plays as audio, and any
			// other type plays as video.
			if (selectUdn.equals("local-device")) {
				if (itemType == FileItem.ItemType.AUDIO) {
					App.getInstance().playLocalAudios(mFileItems, mPlayIndex);
				} else {
					App.getInstance().playLocalVideos(mFileItems, mPlayIndex);
				}
			} else {
				Intent intent = new Intent(this,
						DlnaControlPointActivity.class);
				intent.putExtra(App.Key_Intent_DLNA_UDN, selectUdn);
				intent.putExtra(App.Key_Intent_FileItemList_Index, mPlayIndex);
				intent.putExtra(App.Key_Intent_FileItemList, mFileItems);
				startActivity(intent);
			}
		}
		// Every branch ends here, so the picker closes after any selection.
		finish();
	}

	/**
	 * Adds or refreshes one renderer on the UI thread. Example: with rows [A, B], an update for
	 * B's UDN finds index 1, removes the old B and inserts the new one at 1, keeping [A, B]; a new
	 * device C is appended, giving [A, B, C]. Devices without AVTransport are left out.
	 */
	private void deviceAdded(final RemoteDevice device) {
		log.info("deviceAdded");
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (syncListObj) {
					// Works on the root device, so an event for an embedded device maps to the
					// same row and UDN as its root.
					RemoteDevice tempDevice = device.getRoot();
					boolean hasAvTransService = false;
					for (RemoteService service : tempDevice.getServices()) {
						// Only the type name is compared, so any version of AVTransport qualifies.
						if (service.getServiceType().getType()
								.equals("AVTransport")) {
							hasAvTransService = true;
							break;
						}

					}
					if (hasAvTransService) {
						String udn = tempDevice.getIdentity().getUdn()
								.getIdentifierString();
						log.info("UDN:" + udn);

						int index = -1;
						RemoteDevice oldDevice = null;
						for (int i = 0; i < remoteDevices.size(); i++) {
							oldDevice = remoteDevices.get(i).getRoot();
							String oldUdn = oldDevice.getIdentity().getUdn()
									.getIdentifierString();
							log.info("OldUdn:" + oldUdn);
							if (udn.equals(oldUdn)) {
								index = i;
								break;
							}
						}

						if (index >= 0) {
							remoteDevices.remove(oldDevice);
							remoteDevices.add(index, tempDevice);
						} else {
							remoteDevices.add(tempDevice);
						}

						dmrListAdapter.notifyDataSetChanged();
						log.info("deviceAdded. Size is " + remoteDevices.size());
					}
				}
			}
		});
	}

	/**
	 * Removes the matching entry on the UI thread; a device that is not in the list leaves it
	 * unchanged.
	 */
	private void deviceRemoved(final RemoteDevice device) {
		log.info("deviceRemoved");
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (syncListObj) {
					remoteDevices.remove(device);
					dmrListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Builds a placeholder RemoteDevice with UDN "local-device", no services and a name taken from
	 * string resources, then inserts it at index 0. onItemClick recognises it by that UDN and
	 * plays locally. If construction throws ValidationException, nothing is added and only network
	 * devices are shown.
	 */
	private void addLocalDevice(ArrayList<RemoteDevice> allDevices) {

		RemoteDeviceIdentity rdi = new RemoteDeviceIdentity(UDN
				.valueOf("local-device"), 100, null, null, null);
		DeviceType type = new UDADeviceType("local-device", 1);

		DeviceDetails details = new DeviceDetails(
				getString(R.string.str_local_device));

		try {
			RemoteDevice ld = new RemoteDevice(rdi, type, details,
					new RemoteService[] {});

			allDevices.add(0, ld);
		} catch (ValidationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterShutdown() {
		log.info("afterShutdown~~~~~~");
	}

	@Override
	public void beforeShutdown(Registry registry) {
		log.info("beforeShutdown~~~~~~");
	}

	/**
	 * Local devices are never listed, because the picker offers only remote renderers and its own
	 * placeholder.
	 */
	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		log.info("localDeviceAdded ignore~");
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		log.info("localDeviceRemoved ignore~");
	}

	@Override
	public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
		log.info("remoteDeviceAdded");
		deviceAdded(device);
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry,
			final RemoteDevice device, final Exception ex) {
		log
				.error("Discovery failed of '"
						+ device.getDisplayString()
						+ "': "
						+ (ex != null ? ex.toString()
								: "Couldn't retrieve device/service descriptors"));
		// A device whose descriptors could not be fetched is taken off the list, since discovery
		// start may already have passed it to deviceAdded.
		deviceRemoved(device);
	}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry,
			RemoteDevice device) {
		log.info("remoteDeviceDiscoveryStarted");
		// The device is offered to deviceAdded as soon as discovery starts; the AVTransport check
		// decides whether it shows, and a later add or update replaces it by UDN.
		deviceAdded(device);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
		log.info("remoteDeviceRemoved");
		deviceRemoved(device);
	}

	@Override
	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
		log.info("remoteDeviceUpdated");
		// Updates reuse deviceAdded, which replaces the entry with the same UDN in place.
		deviceAdded(device);
	}

	// 横竖屏切换时
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
