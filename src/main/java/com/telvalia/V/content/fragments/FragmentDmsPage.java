/*
 * Lists the DLNA media servers found on the network and lets the user browse their folders and
 * play or send their media. Binding to DlnaServiceImp yields a UPnP service; this fragment
 * registers as its registry listener, and device events from the UPnP threads are passed through a
 * Handler to the UI thread, which edits the device list. Clicking a server runs a Browse of its
 * ContentDirectory. Each result replaces the list adapter, and the previous adapter is pushed on a
 * stack that back navigation pops. Clicking an item hands all same-kind items in the folder to the
 * App for playback, and a long click sends them to DlnaDmrPicker instead.
 */
package com.telvalia.V.content.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.UMEventDefine;
import com.telvalia.V.activity.DlnaDmrPicker;
import com.telvalia.V.content.DlnaDeviceListAdapter;
import com.telvalia.V.content.DmsContentAdapter;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.Log;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;

public class FragmentDmsPage extends BaseFragment implements
		ServiceConnection, RegistryListener, AdapterView.OnItemClickListener {
	private final Log log = new Log(getClass());
	private ListView mListView;
	private DlnaDeviceListAdapter mDeviceListAdapter;
	/**
	 * Holds root devices only, at most one per UDN, and backs mDeviceListAdapter, so it must be
	 * changed only on the handler's thread and followed by notifyDataSetChanged.
	 */
	private ArrayList<RemoteDevice> mRemoteDeviceList;
	/**
	 * The content level now shown, or null while the device list is shown; the click listeners
	 * read their rows from it.
	 */
	private DmsContentAdapter mDmsContentAdapter;
	private UpnpService dlnaService;
	private ProgressDialog loadingDialog;
	/**
	 * The ContentDirectory service of the last clicked server; browsing into a sub-folder reuses
	 * it.
	 */
	private Service selectedService;
	/**
	 * Adapters of the parent folder levels, innermost on top; the first content level is never
	 * pushed, because mDmsContentAdapter is null when it loads.
	 */
	private Stack<DmsContentAdapter> mDmsContentStack = new Stack<DmsContentAdapter>();
	/**
	 * True while the device list is shown; back handling only acts when this is false.
	 */
	private volatile boolean isTopContent = true;
	/**
	 * Set when a Browse reports LOADING and cleared on failure, on dialog cancel or once a result
	 * is posted, so a result that arrives after the user cancelled is dropped.
	 */
	private boolean loadingDmsContent = false;

	private static final int MSG_FIND_REMOTE_DEVICE = 1;
	private static final int MSG_UPDATE_REMOTE_DEVICE = 2;
	private static final int MSG_REMOVE_REMOTE_DEVICE = 3;
	private static final int MSG_UPDATE_DMS_CONTENT = 4;

	/**
	 * Holds the fragment weakly, so pending messages do not keep it alive; messages that arrive
	 * after it is collected are ignored.
	 */
	static class MyHandle extends Handler {
		WeakReference<FragmentDmsPage> ref = null;

		MyHandle(FragmentDmsPage fragment) {
			ref = new WeakReference<FragmentDmsPage>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentDmsPage dmsPage = ref.get();
			if (dmsPage != null) {
				dmsPage.handleMessage(msg);
			}
		}
	}

	/**
	 * Runs on the handler's thread. An update message is treated like a find, because
	 * onRemoteDeviceFind replaces any entry with the same UDN instead of adding a second one.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FIND_REMOTE_DEVICE:
			onRemoteDeviceFind((RemoteDevice) msg.obj);
			break;
		case MSG_UPDATE_REMOTE_DEVICE:
			onRemoteDeviceFind((RemoteDevice) msg.obj);
			break;
		case MSG_REMOVE_REMOTE_DEVICE:
			onRemoteDeviceRemove((RemoteDevice) msg.obj);
			break;
		case MSG_UPDATE_DMS_CONTENT:
			updateContentList((DIDLContent) msg.obj);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackUpPressed() {
		log.info("onBackUpPressed");
		boolean res = false;
		if (!isTopContent) {
			if (!mDmsContentStack.isEmpty()) {
				mDmsContentAdapter = mDmsContentStack.pop();
				mListView.setAdapter(mDmsContentAdapter);
				res = true;
			} else {
				// The stack is empty and we are below the top, which means the first content level
				// is showing, so go back to the device list, restore its click listener and drop the
				// content's long click.
				mListView.setAdapter(mDeviceListAdapter);
				mListView.setOnItemClickListener(this);
				mListView.setOnItemLongClickListener(null);
				mDmsContentAdapter = null;
				isTopContent = true;
				res = true;
			}
		}

		return res;
	}

	/**
	 * Created along with the fragment, so it is tied to the looper of the thread that constructs
	 * the fragment.
	 */
	private Handler mHandler = new MyHandle(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log.info("onCreateView");
		View view = inflater.inflate(R.layout.page_net_media_store, container,
				false);
		mListView = (ListView) view
				.findViewById(R.id.page_lst_net_media_store);
		// The device-list listener comes first; updateContentList later swaps in the content
		// listeners, and back navigation restores this one.
		mListView.setOnItemClickListener(this);
		mRemoteDeviceList = new ArrayList<RemoteDevice>();
		mDeviceListAdapter = new DlnaDeviceListAdapter(getActivity(),
				mRemoteDeviceList);
		mListView.setAdapter(mDeviceListAdapter);
		Intent intent = new Intent(getActivity(), DlnaServiceImp.class);
		// Binding is asynchronous, so dlnaService stays null until onServiceConnected runs.
		getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		log.info("onResume");
		// On the first resume the service is usually not yet bound, and onServiceConnected starts
		// the search. Later resumes drop the known remote devices and search again, so the list is
		// rebuilt from fresh replies.
		if (dlnaService != null) {
			dlnaService.getRegistry().removeAllRemoteDevices();
			dlnaService.getControlPoint().search();
		}

	}

	@Override
	public void onDestroyView() {
		log.info("onDestroyView");
		super.onDestroyView();
		dismissUpdateProgressDialog();
		if (dlnaService != null) {
			// Stops registry callbacks before unbinding, so no more device messages get posted for
			// this view.
			dlnaService.getRegistry().removeListener(this);
		}
		getActivity().unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		log.info("onServiceConnected");
		dlnaService = ((AndroidUpnpService) service).get();
		mRemoteDeviceList.clear();
		// Devices found before this listener was added are replayed through the handler, because
		// the listener only reports later changes.
		for (Device device : dlnaService.getRegistry().getDevices()) {
			if (device instanceof RemoteDevice) {
				mHandler.obtainMessage(MSG_FIND_REMOTE_DEVICE, device)
						.sendToTarget();
			}
		}
		dlnaService.getRegistry().addListener(this);
		dlnaService.getControlPoint().search();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		dlnaService = null;
	}

	@Override
	public void afterShutdown() {
		log.info("afterShutdown");
	}

	@Override
	public void beforeShutdown(Registry registry) {
		log.info("beforeShutdown");
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		mHandler.obtainMessage(MSG_FIND_REMOTE_DEVICE, device).sendToTarget();
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry,
			RemoteDevice device, Exception ex) {
		// A device whose discovery failed is dropped from the list the same way as a removed one.
		mHandler.obtainMessage(MSG_REMOVE_REMOTE_DEVICE, device).sendToTarget();
	}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry,
			RemoteDevice device) {
		// The device may not have its services yet at this point; onRemoteDeviceFind then finds no
		// ContentDirectory and adds nothing, and the later added event adds it.
		mHandler.obtainMessage(MSG_FIND_REMOTE_DEVICE, device).sendToTarget();
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		log.debug("remoteDeviceRemoved: name:"
				+ device.getDetails().getFriendlyName());
		mHandler.obtainMessage(MSG_REMOVE_REMOTE_DEVICE, device).sendToTarget();
	}

	@Override
	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
		mHandler.obtainMessage(MSG_UPDATE_REMOTE_DEVICE, device).sendToTarget();
	}

	/**
	 * Lists a device only if its root offers a ContentDirectory service, and always stores the
	 * root. An entry with the same UDN is replaced in place, so repeated events keep one row per
	 * server. For example, with two servers listed, an update for the second sets index 1 and the
	 * size stays 2.
	 */
	private synchronized void onRemoteDeviceFind(RemoteDevice device) {
		RemoteDevice rootDevice = device.getRoot();
		for (RemoteService remoteService : rootDevice.getServices()) {
			if (remoteService.getServiceType().getType()
					.equals("ContentDirectory")) {
				String udn = rootDevice.getIdentity().getUdn()
						.getIdentifierString();
				int position = -1;
				for (int i = 0; i < mRemoteDeviceList.size(); i++) {
					String oldUdn = mRemoteDeviceList.get(i).getRoot()
							.getIdentity().getUdn().getIdentifierString();
					if (udn.equals(oldUdn)) {
						position = i;
						break;
					}
				}
				if (position >= 0) {
					mRemoteDeviceList.set(position, rootDevice);
				} else {
					mRemoteDeviceList.add(rootDevice);
				}
				mDeviceListAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private synchronized void onRemoteDeviceRemove(RemoteDevice device) {
		// Removes by equality with the device given in the event.
		mRemoteDeviceList.remove(device);
		mDeviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes mRemoteDeviceList directly, which holds because this listener is set only
		// while mDeviceListAdapter is showing.
		RemoteDevice device = mRemoteDeviceList.get(pos);
		RemoteService[] services = device.getServices();
		for (Service service : services) {
			if (service.getServiceType().getType()
					.equals("ContentDirectory")) {
				selectedService = service;
				if (service.getAction("Browse") != null) {
					// "0" is the ContentDirectory root container id.
					this.browse(service, "0");
				}
			}
		}
	}

	private void browse(Service service, String id) {
		// DIRECT_CHILDREN lists only the immediate children of the container, so each folder is
		// fetched when it is opened.
		Browse callback = new Browse(service, id, BrowseFlag.DIRECT_CHILDREN) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse response, String defaultMsg) {
				FragmentDmsPage.this.log.debug("Browse failure!");
				loadingDmsContent = false;
				dismissUpdateProgressDialog();
			}

			@Override
			public void updateStatus(Status status) {
				FragmentDmsPage.this.log.debug("Browse updateStatus! " + status.toString());
				if (status == Browse.Status.LOADING) {
					loadingDmsContent = true;
				}
			}

			@Override
			public void received(ActionInvocation actionInvocation,
					DIDLContent didl) {
				FragmentDmsPage.this.log.debug("Browse received!");
				// Posts only while the request is still wanted; a cancelled dialog has already
				// cleared the flag, so the list stays as it was.
				if (loadingDmsContent) {
					mHandler.obtainMessage(MSG_UPDATE_DMS_CONTENT, didl)
							.sendToTarget();
					loadingDmsContent = false;
				}
				// Runs on a UPnP thread rather than through the handler.
				dismissUpdateProgressDialog();
			}
		};
		if (dlnaService != null) {
			// The dialog is shown before the request goes out, so a quick reply still finds it
			// showing when the callbacks dismiss it.
			this.showUpdateProgressDialog(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					loadingDmsContent = false;
				}
			});
			// execute returns at once, and the Browse callbacks come back on UPnP threads.
			dlnaService.getControlPoint().execute(callback);
		}
	}

	private void updateContentList(DIDLContent content) {
		// Saves the current level before replacing it, so back returns to it; on the first level
		// from the device list nothing is pushed.
		if (mDmsContentAdapter != null) {
			mDmsContentStack.push(mDmsContentAdapter);
		}
		mDmsContentAdapter = new DmsContentAdapter(getActivity(), content);
		mListView.setAdapter(mDmsContentAdapter);
		mListView.setOnItemClickListener(ContentItemClickListener);
		mListView.setOnItemLongClickListener(ContentItemLongClickListener);
		isTopContent = false;
	}

	private void showUpdateProgressDialog(DialogInterface.OnCancelListener cancelListener) {
		// One dialog is reused for every browse; each call replaces its cancel listener with the
		// one for the current request.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(getActivity());
		}
		loadingDialog.setMessage(getString(R.string.media_store_loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setOnCancelListener(cancelListener);
		loadingDialog.show();
	}

	private void dismissUpdateProgressDialog() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	// Items without a resource are listed but have nothing to play, so the click handlers skip them.
	private static boolean isItemWithResource(Object obj) {
		return obj instanceof Item && ((Item) obj).getFirstResource() != null;
	}

	// The FileItem.ItemType of an audio, video or image item; -1 when unknown
	private int getItemType(Item item){
		String address = item.getFirstResource().getValue();
		if (item instanceof AudioItem || FileUtils.isAudio(address)) {
			return FileItem.ItemType.AUDIO;
		} else if (item instanceof VideoItem || FileUtils.isVideo(address)) {
			return FileItem.ItemType.VIDEO;
		} else if (item instanceof ImageItem || FileUtils.isImage(address)) {
			return FileItem.ItemType.IMAGE;
		}
		return -1;
	}
	
	/**
	 * The UPnP class wins over the address. A plain Item is wrapped in a typed item chosen from
	 * its address, testing video before audio before image. The result is null when neither the
	 * class nor the address matches.
	 */
	private FileItem convertToFileItem(Item item){
		String address = item.getFirstResource().getValue();
		FileItem result = null;
		if (item instanceof AudioItem) {
			result = new FileItemAudio((AudioItem) item);
		} else if (item instanceof VideoItem) {
			result = new FileItemVideo((VideoItem) item);
		} else if (item instanceof ImageItem) {
			result = new FileItemImage((ImageItem) item);
		} else if (FileUtils.isVideo(address)) {
			result = new FileItemVideo(new VideoItem(item));
		} else if (FileUtils.isAudio(address)) {
			result = new FileItemAudio(new AudioItem(item));
		} else if (FileUtils.isImage(address)) {
			result = new FileItemImage(new ImageItem(item));
		}
		
		return result;
	}

	AdapterView.OnItemLongClickListener ContentItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			// Containers are not consumed here, so the long click returns false for them.
			Object obj = mDmsContentAdapter.getItem(position);
			if (obj instanceof Container) {
			} else if (isItemWithResource(obj)) {
				Item item = (Item) obj;
				// If the item's type is unknown (-1), only other unknown items match, and
				// convertToFileItem turns each of them into null. The list stays empty, nothing
				// starts, but the long click still counts as handled.
				int itemType = getItemType(item);
				int selectIdx = 0;
				int count = mDmsContentAdapter.getCount();
				ArrayList<FileItem> md_list = new ArrayList<FileItem>();
				FileItem tempItem = null;
				Object itemObj = null;
				// Collects every item of the same type in adapter order and records where the
				// pressed one landed. For example, with rows [folder, video A, image B, video C],
				// pressing C gives the list [A, C] and selectIdx 1.
				for (int i = 0; i < count; i++) {
					itemObj = mDmsContentAdapter.getItem(i);
					if (isItemWithResource(itemObj)) {
						Item tempMedia = (Item) itemObj;
						if (getItemType(tempMedia) == itemType){
							tempItem = convertToFileItem(tempMedia);
							if(tempItem!=null)
								md_list.add(tempItem);
							if (item.equals(tempMedia)){
								selectIdx = md_list.size() - 1;
							}
								
						}
					}
				}
				if (md_list.size() > 0) {
					Intent intent = new Intent(getActivity(),
							DlnaDmrPicker.class);
					intent.putExtra(App.Key_Intent_FileItemList_Index, selectIdx);
					intent.putParcelableArrayListExtra(App.Key_Intent_FileItemList,
							md_list);
					intent.putExtra(App.Key_Intent_FileItemList_Type, itemType);
					// The picker is told to also offer the local device as a target.
					intent.putExtra(App.Key_Intent_Dlna_Picker_With_local, true);
					startActivity(intent);
				}

				return true;
			}
			return false;
		}

	};

	AdapterView.OnItemClickListener ContentItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) { 
			Object obj = mDmsContentAdapter.getItem(position);
			if (obj instanceof Container) {
				Container c = (Container) obj;
				// A container with id "backup" is the row for going up a level, and is not
				// browsed.
				if (c.getId().equals("backup")) {
					onBackUpPressed();
				} else {
					browse(selectedService, c.getId());
				}
				log.info(c.getTitle() + " is a container~~~");
			} else if (isItemWithResource(obj)) {
				Item item = (Item) obj;
				String address = item.getFirstResource().getValue();
				log.info(item.getTitle() + " is a Item~~~");
				int count = mDmsContentAdapter.getCount();
				// Video is tested before audio, so an item that matches both by class or address
				// plays as video.
				if (item instanceof VideoItem
						|| FileUtils.isVideo(address)) {
					log.info(item.getTitle() + " is a VideoItem~~~");
					int selectIdx = 0;
					ArrayList<FileItem> md_list = new ArrayList<FileItem>();
					Object itemObj = null;
					// Builds the playlist from every video in the folder, found by class or by
					// address; selectIdx is the clicked item's place in that list, not its row
					// position.
					for (int i = 0; i < count; i++) {
						itemObj = mDmsContentAdapter.getItem(i);
						if (isItemWithResource(itemObj)) {
							FileItemVideo tempItem = null;
							if(itemObj instanceof VideoItem){
								tempItem = new FileItemVideo((VideoItem) itemObj);
							}else if(FileUtils.isVideo(((Item) itemObj).getFirstResource().getValue())){
								tempItem = new FileItemVideo(new VideoItem((Item) itemObj));
							}
							
							if(tempItem!=null){
								md_list.add(tempItem);
								if (item.equals(itemObj))
									selectIdx = md_list.size() - 1;
							}
						}
					}
					if (md_list.size() > 0) {
						((App) getActivity().getApplication()).playDmsVideos(
								md_list, selectIdx);
						 MobclickAgent.onEvent(getActivity(), "play_DMS_AV");
						MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_DMS_Video);
					}
				} else if (item instanceof AudioItem
						|| FileUtils.isAudio(address)) {
					log.info(item.getTitle() + " is a AudioItem~~~");
					int selectIdx = 0;
					ArrayList<FileItem> md_list = new ArrayList<FileItem>();
					FileItemAudio tempItem = null;
					Object itemObj = null;
					for (int i = 0; i < count; i++) {
						itemObj = mDmsContentAdapter.getItem(i);
						if (isItemWithResource(itemObj)) {
							tempItem = null;
							if(itemObj instanceof AudioItem){
								tempItem = new FileItemAudio((AudioItem) itemObj);
							}else if(FileUtils.isAudio(((Item) itemObj).getFirstResource().getValue())){
								tempItem = new FileItemAudio(new AudioItem((Item) itemObj));
							}
							if(tempItem!=null){
								md_list.add(tempItem);
								if (item.equals(itemObj))
									selectIdx = md_list.size() - 1;
							}
						}
					}
					if (md_list.size() > 0) {
						((App) getActivity().getApplication()).playDmsAudios(
								md_list, selectIdx);
						MobclickAgent.onEvent(getActivity(), "play_DMS_AV");
						MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_DMS_Audio);
					}
				} else if (item instanceof ImageItem) {
					log.info(item.getTitle() + " is a ImageItem~~~");
					int selectIdx = 0;
					ArrayList<FileItemImage> md_list = new ArrayList<FileItemImage>();
					FileItemImage tempItem = null;
					Object itemObj = null;
					for (int i = 0; i < count; i++) {
						itemObj = mDmsContentAdapter.getItem(i);
						if (isItemWithResource(itemObj)) {
							tempItem = null;
							if(itemObj instanceof ImageItem){
								tempItem = new FileItemImage((ImageItem) itemObj);
							}else if(FileUtils.isImage(((Item) itemObj).getFirstResource().getValue())){
								tempItem = new FileItemImage(new ImageItem((Item) itemObj));
							}
							
							if (tempItem != null) {
								md_list.add(tempItem);
								if (item.equals(itemObj))
									selectIdx = md_list.size() - 1;
							}
						}
					}
					if (md_list.size() > 0) {
						((App) getActivity().getApplication()).playDmsImages(
								md_list, selectIdx);
						MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_DMS_Image);
					}
				} else {
					log.error("item " + item.getTitle() + " is unkonw type!!!!");
				}
			}
		}
	};
}
