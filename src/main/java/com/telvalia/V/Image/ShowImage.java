/*
 * Shows a list of images full screen in a swipeable pager, with auto-hiding control panels, a
 * timed slideshow, sharing of the current image, and pushing the current image to a chosen
 * UPnP/DLNA renderer. The list arrives by intent, either as a single ACTION_VIEW URI or as a
 * parcelable list with a start index, and handleIntent rebuilds the pager adapter from it. Every
 * page change goes through updateIndex, which refreshes the counter and, when a renderer is
 * selected, runs a Stop, SetAVTransportURI, Play chain on the bound UPnP service's control point.
 * Panel hiding and slideshow steps are timed by messages on one handler, and the service binding,
 * broadcast receiver and page listener taken in onCreate are released in onDestroy.
 */
package com.telvalia.V.Image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telvalia.V.R;
import com.telvalia.V.activity.DlnaDmrPicker;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.dlna.dms.HttpServerTemp;
import com.telvalia.V.App;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.Utils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;

public class ShowImage extends BaseActivity implements ServiceConnection, View.OnClickListener ,ViewPager.OnPageChangeListener{
	private final Log log = new Log(getClass());
	/**
	 * Slideshow step interval in milliseconds; each MSG_PLAY_NEXT queues the next one this far
	 * ahead.
	 */
	public static final int TIME_DELAY_IMAGE_SLIDESHOW = 10000;

	private LinearLayout		panelTop;
	private ViewPager			viewPager;
	private List<FileItemImage>	mImageList;
	private TextView			textViewCounter;
	private ImageButton 		imageButtonPlay;
	private ImageButton 		imageButtonDlna;
    private LinearLayout		panelBottom;
	private int mImagePlayIndex = 0;
	private ImageButton mIbtnShare;

	/**
	 * Read from the launching intent; when true, MSG_SHOW_PANEL never makes the panels visible,
	 * though it still schedules the hide.
	 */
	private boolean		fromDMR					= false;
	
	/**
	 * Message codes for handleMessage; posting, delaying and removing them on myHandler is how
	 * panel visibility and the slideshow are timed.
	 */
	public static final int	MSG_SHOW_PANEL			= 1;
	public static final int	MSG_HIDE_PANEL			= 2;
	public static final int	MSG_PLAY_TO_DMR			= 3;
	public static final int	MSG_PLAY_SLIDE_SHOW		= 4;
	public static final int 	MSG_PLAY_NEXT 			= 5;
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every control point
	 * call checks it first, so actions attempted before binding are dropped.
	 */
	private AndroidUpnpService dlnaService;

	/**
	 * Renderer now receiving images; resolved from selectedDmrUdn once the service is bound or a
	 * picker result arrives, and sent Stop when replaced or when the activity is destroyed.
	 */
	private RemoteDevice selectedDevice;
	/**
	 * Kept as a string so the device can still be looked up in onServiceConnected when the intent
	 * is handled before the binding completes.
	 */
	private String selectedDmrUdn;

	/**
	 * Real display size including system bars, read in onResume; used as the Glide size for pages
	 * and for the share target.
	 */
	private int screenWidth;
	private int screenHeight;

	private UMSocialService umSocialService;

	/**
	 * Creates the share service keyed by this class name, limits it to the configured platforms
	 * and turns off SMS and mail sharing. onClick uses umSocialService, so this must run first;
	 * onCreate calls it right after setContentView.
	 */
	private void setupSocialService() {
		umSocialService = UMServiceFactory.getUMSocialService(this.getClass().getName(),RequestType.SOCIAL);

		SocializeConfig socializeConfig = umSocialService.getConfig();
		socializeConfig.setPlatforms(SHARE_MEDIA.TENCENT,SHARE_MEDIA.SINA);
		socializeConfig.setShareSms(false);
		socializeConfig.setShareMail(false);

		// One single sign-on handler is registered for each of the two platforms passed to
		// setPlatforms.
		socializeConfig.setSsoHandler(new SinaSsoHandler());
		socializeConfig.setSsoHandler(new TencentWBSsoHandler());
		// Facebook
		socializeConfig.supportAppPlatform(this,SHARE_MEDIA.FACEBOOK,this.getClass().getName(),true);
		// Twiter
		socializeConfig.supportAppPlatform(this,SHARE_MEDIA.TWITTER ,this.getClass().getName(),true);

		// 微信支持
		String appID = "YOUR_WECHAT_APP_ID";
		// Store listing link built from this app's package name, used as the content URL for both
		// chat share targets.
		String content_url = "https://play.google.com/store/apps/details?id=" + getPackageName();
		socializeConfig.supportWXPlatform(this,appID, content_url);

		// 微信朋友圈支持
		socializeConfig.supportWXCirclePlatform(this,appID, content_url);

	}

	/**
	 * Static handler holding a weak reference, so delayed messages still queued do not keep a
	 * finished activity alive; messages arriving after it is collected are dropped.
	 */
	private Handler				myHandler				= new MyHandler(this);
	static class MyHandler extends Handler {
		WeakReference<ShowImage> ref;
		public MyHandler(ShowImage activity) {
			super();
			ref =new WeakReference<ShowImage>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ShowImage activity = ref.get();
			if(activity!=null){
				activity.handleMessage(msg);
			}
		}
	};

	/**
	 * Counter is 1-based: position 2 of 5 images shows 3/5. The image is then pushed to the
	 * renderer; the null check skips both steps if the counter view was not found.
	 */
	private void updateIndex(int position) {
		if (textViewCounter != null) {
			textViewCounter.setText((position + 1) + "/" + mImageList.size());
			sendImageToDmr(mImageList.get(position));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		updateIndex(position);
	}

	/**
	 * Pauses Glide loads while the user drags or the pager settles and resumes them once idle, so
	 * decoding does not compete with the swipe.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				Glide.with(getApplicationContext()).resumeRequests();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				Glide.with(getApplicationContext()).pauseRequests();
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				Glide.with(getApplicationContext()).pauseRequests();
				break;
		}
	}


	/**
	 * MSG_SHOW_PANEL removes any pending hide and queues a new one 3000 ms out, so each show
	 * restarts the timer. MSG_PLAY_SLIDE_SHOW only starts the timer; from then each MSG_PLAY_NEXT
	 * advances a page and requeues itself until a page tap or onPause removes it.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHOW_PANEL:
			myHandler.removeMessages(MSG_HIDE_PANEL);
			if (panelTop.isShown() == false) {
				if (fromDMR == false) {
					panelTop.setVisibility(LinearLayout.VISIBLE);
					panelBottom.setVisibility(LinearLayout.VISIBLE);
				}
			}
			myHandler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, 3000);
			break;
		case MSG_HIDE_PANEL:
			if (panelTop.isShown() == true) {
				panelTop.setVisibility(LinearLayout.INVISIBLE);
				panelBottom.setVisibility(LinearLayout.INVISIBLE);
			}
			break;
		case MSG_PLAY_TO_DMR:
			// Sent only once a renderer has been resolved; it pushes whichever page is current
			// when the message runs.
			sendImageToDmr(mImageList.get(viewPager.getCurrentItem()));
			break;
		case MSG_PLAY_SLIDE_SHOW:
			myHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, TIME_DELAY_IMAGE_SLIDESHOW);
			break;
		case MSG_PLAY_NEXT:
			playNext();
			myHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, TIME_DELAY_IMAGE_SLIDESHOW);
			break;
		default:
			break;
		}
	}

	/**
	 * Resolves a renderer UDN that arrived before the binding completed; the true flag limits the
	 * registry lookup to root devices.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		log.info("onServiceConnected");
		dlnaService = (AndroidUpnpService) service;
		
		if (!TextUtils.isEmpty(selectedDmrUdn)) {
			selectedDevice = dlnaService.getRegistry().getRemoteDevice(UDN.valueOf(selectedDmrUdn), true);
			if (selectedDevice != null) {
				myHandler.sendEmptyMessage(MSG_PLAY_TO_DMR);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		log.info("onServiceDisconnected");
		dlnaService = null;
	}

	// activity create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_show_image);
		setupSocialService();
		textViewCounter = (TextView) findViewById(R.id.page_image_show_counter);

		imageButtonPlay = (ImageButton) findViewById(R.id.page_image_show_button_play);
		imageButtonPlay.setOnClickListener(this);
		
		imageButtonDlna = (ImageButton) findViewById(R.id.page_image_show_button_dlna);
		imageButtonDlna.setOnClickListener(this);

		mIbtnShare = (ImageButton) findViewById(R.id.ib_page_show_image_share);
		mIbtnShare.setOnClickListener(this);

		panelTop = (LinearLayout) findViewById(R.id.page_image_show_panel_top);
		panelBottom = (LinearLayout) findViewById(R.id.page_image_show_panel_bottom);
		
		viewPager = (ViewPager) findViewById(R.id.vp_show_image);
		viewPager.addOnPageChangeListener(this);

		// The list, views and listeners must exist before handleIntent, which may replace the
		// list, set the adapter and call updateIndex. The service is bound last, so any renderer
		// named in the intent gets its first image from onServiceConnected.
		mImageList = new ArrayList< >();
		
		regReceiver();

		handleIntent(getIntent());

		Intent intent = new Intent(this, DlnaServiceImp.class);
		// BIND_AUTO_CREATE starts the UPnP service if it is not running; this activity is its
		// ServiceConnection.
		bindService(intent, this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Point displaySize = new Point();
		// getRealSize includes the area under the system bars, which onWindowFocusChanged hides
		// for an immersive layout.
		getWindowManager().getDefaultDisplay().getRealSize(displaySize);
		screenWidth = displaySize.x;
		screenHeight = displaySize.y;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the slideshow when leaving the foreground; nothing restarts it on resume.
		myHandler.removeMessages(MSG_PLAY_NEXT);
	}

	/**
	 * An ACTION_VIEW intent shows only its data URI, as a one-item list at index 0. Any other
	 * intent replaces the list and index with its extras and also takes the from-renderer flag and
	 * the renderer UDN. With no images the activity finishes. A new adapter is set on each call,
	 * so onNewIntent fully replaces the pages.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			mImagePlayIndex = 0;
			mImageList.clear();
			
			FileItemImage fii = new FileItemImage();
			fii.path = intent.getDataString();
			mImageList.add(fii);
		} else {
			mImagePlayIndex = intent.getIntExtra(App.Key_Intent_FileItemList_Index, 0);
			mImageList = intent.getParcelableArrayListExtra(App.Key_Intent_FileItemList);
			fromDMR = intent.getBooleanExtra(App.Key_Intent_From_DMR, false);
			selectedDmrUdn = intent.getStringExtra(App.Key_Intent_DLNA_UDN);
		}

		if (mImageList == null || mImageList.size() == 0) {
			log.error("No image to show!!!");
			finish();
			return;
		}
		
		viewPager.setAdapter(new TouchImageAdapter(mImageList));
		// setAdapter resets the pager to item 0, so setCurrentItem(0) fires no onPageSelected;
		// updateIndex is therefore called directly below.
		viewPager.setCurrentItem(mImagePlayIndex);

		// update the counter and send the current image to the DMR
		updateIndex(mImagePlayIndex);
	}

	/**
	 * Share loads the current page through Glide as a bitmap and opens the share panel only in
	 * onResourceReady, attaching the bitmap, or a bundled icon if it is null. A failed load opens
	 * nothing.
	 */
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {
		case R.id.ib_page_show_image_share:
			String content_url = "https://play.google.com/store/apps/details?id=" + getPackageName();

			String title = getString(R.string.common_str_share_image_wx_circle_content_title);

			String contentText = getString(R.string.common_str_share_image_content_text);

			umSocialService.setShareContent(contentText);

			int index = viewPager.getCurrentItem();
			String url = mImageList.get(index).path;
			if (url.startsWith("/"))
				url = "file://" + url;

			// Glide's override(100, 100) on the request below takes precedence over this target
			// size when decoding.
			SimpleTarget target = new SimpleTarget<Bitmap>(screenWidth, screenHeight) {
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					UMImage image;
					if (resource != null) {
						image = new UMImage(ShowImage.this, resource);
					} else {
						image = new UMImage(ShowImage.this, R.drawable.common_ic_share_image);
					}
					umSocialService.setShareMedia(image);
					umSocialService.openShare(ShowImage.this, false);
				}

				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);

				}
			};

			Glide.with(ShowImage.this)
					.load(url)//图片加载URL
					.asBitmap()//强制Glide返回一个Bitmap对象
					.override(100, 100)
					.into(target);
			break;
			
		// Opens the renderer picker with request code 0 and allows the local device as a choice;
		// the pick comes back in onActivityResult.
		case R.id.page_image_show_button_dlna:
			myHandler.sendEmptyMessage(MSG_SHOW_PANEL);
			intent = new Intent(ShowImage.this, DlnaDmrPicker.class);
			intent.putExtra(App.Key_Intent_For_Result, true);
			intent.putExtra(App.Key_Intent_Dlna_Picker_With_local, true);
			startActivityForResult(intent, 0);
			
			break;
			
		// Hides the panels and starts the slideshow; the first page change comes
		// TIME_DELAY_IMAGE_SLIDESHOW later.
		case R.id.page_image_show_button_play:
			myHandler.sendEmptyMessage(MSG_HIDE_PANEL);
			myHandler.sendEmptyMessage(MSG_PLAY_SLIDE_SHOW);
			break;

		default:
			break;
		}
	}
	
	/**
	 * The previous renderer is sent Stop before being replaced. If the new UDN is empty or the
	 * service is not bound yet, selectedDevice stays null and images show only on screen;
	 * selectedDmrUdn is kept, so a binding that completes later still resolves it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			selectedDmrUdn = data.getStringExtra(App.Key_Intent_DLNA_UDN);
			
			if (selectedDevice != null) {
				sendStop(selectedDevice);
				selectedDevice = null;
			}
			
			if (!TextUtils.isEmpty(selectedDmrUdn) && dlnaService != null) {
				selectedDevice = dlnaService.getRegistry().getRemoteDevice(UDN.valueOf(selectedDmrUdn), true);
				if (selectedDevice != null) {
					myHandler.sendEmptyMessage(MSG_PLAY_TO_DMR);
				}
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive sticky full screen needs API 19; the flags are applied again every time the
		// window regains focus.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		// Stops playback on the renderer before the service binding is released two lines below,
		// while the control point is still reachable.
		if (selectedDevice != null) {
			sendStop(selectedDevice);
		}
		unRegReceiver();
		unbindService(this);
	}

	private void regReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(App.Media_Action_Stop_All);
		intentFilter.addAction(App.Media_Action_StopPhoto);
		this.registerReceiver(CmdReceiver, intentFilter);
	}

	private void unRegReceiver() {
		this.unregisterReceiver(CmdReceiver);
	}
	/**
	 * Either action finishes the activity, so other components can close the viewer by broadcast.
	 */
	BroadcastReceiver CmdReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(App.Media_Action_Stop_All)
					|| strAction.equals(App.Media_Action_StopPhoto)) {
				ShowImage.this.finish();
			}
		}
	};

	/**
	 * Pages are built fresh for each position with no reuse; each page's key object is its own
	 * view, which is what destroyItem removes and isViewFromObject compares.
	 */
	class TouchImageAdapter extends PagerAdapter {
		private List<FileItemImage> list;

		public TouchImageAdapter(List<FileItemImage> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			FileItemImage item = list.get(position);
			String url = item.path;
			if (url.startsWith("/"))
				url = "file://" + url;

			TouchImageView img = new TouchImageView(container.getContext());
			// Tapping a page toggles the panels and also stops a running slideshow.
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (panelTop.isShown()) {
						myHandler.sendEmptyMessage(MSG_HIDE_PANEL);
					} else {
						myHandler.sendEmptyMessage(MSG_SHOW_PANEL);
					}
					
					myHandler.removeMessages(MSG_PLAY_NEXT);
				}
			});

			// Loads at screen size, scaled to fit inside the view, with a cross-fade on arrival.
			Glide.with(ShowImage.this)
					.load(url) //图片加载URL
					.override(screenWidth, screenHeight)
					.fitCenter()
					.crossFade()
					.into(img);

			container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Advances one page with a smooth scroll and wraps from the last page to the first: at index 4
	 * of 5 the next index is 0. The resulting onPageSelected pushes the new page to the renderer.
	 */
	private void playNext() {
		int index = viewPager.getCurrentItem();
		index++;
		if  (index >= mImageList.size()) {
			index = 0;
		}
		viewPager.setCurrentItem(index, true);
	}

    /**
     * The service and URL of the latest send. Each chain's callbacks use the values taken when it
     * was queued, so a later sendImageToDmr call does not change an earlier chain.
     */
    Service avTransportService = null;
    String realUrl = null;

    /**
     * Acts only when a renderer with services is selected. The last AVTransport service found is
     * used, and the URL is one the renderer can fetch: a local absolute path is served by the
     * local HTTP server at the Wi-Fi address, port and an id for the path, while other paths go as
     * they are. Stop is sent first and both its success and failure continue with
     * SetAVTransportURI, so a failed Stop does not block the new image.
     */
    private void sendImageToDmr(final FileItemImage item) {
    	log.debug("sendImageToDmr  " + item.path);
    	
        if (selectedDevice != null && selectedDevice.hasServices()) {
            for (Service service : selectedDevice.getServices()) {
                if (service.getServiceType().getType().equals("AVTransport")) {
                    avTransportService = service;
                }
            }
            realUrl = item.path;
            
            if (item.path.startsWith("/")) {
            	realUrl = "http://" + Utils.getLocalWifiAddress(getApplicationContext()) + ":" + HttpServerTemp.getInstance().getPort() + "/" + HttpServerTemp.getInstance().getIdByPath(item.path);
            }
            
            final Service service = avTransportService;
            final String url = realUrl;
            if (avTransportService != null) {
                ActionCallback stop = new Stop(avTransportService) {
                    @Override
                    public void success(ActionInvocation invocation) {
                    	sendUri(service, url, FileItem.createMetadata(item, url));
                    }
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    	sendUri(service, url, FileItem.createMetadata(item, url));
                    }
                };
                if (dlnaService != null) {
                	dlnaService.getControlPoint().execute(stop);
                }
            }
        }
    }

    /**
     * Sets the transport URI with metadata built from the item; only success goes on to Play, and
     * a failure ends the chain without logging.
     */
    private void sendUri(Service s, String uri, String meta) {
    	log.debug("sendUri  " + uri);
    	
        ActionCallback seturl = new SetAVTransportURI(s, uri, meta) {

            @Override
            public void success(ActionInvocation invocation) {
            	log.debug("sendUri  success~~~");
            	sendPlay(s);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation, String defaultMsg) {
            }
        };
        if (dlnaService != null) {
        	dlnaService.getControlPoint().execute(seturl);
        }
    }

    /**
     * Play goes to the same service the URI was set on; success is ignored and failure only
     * logged.
     */
    private void sendPlay(Service s) {
    	log.debug("sendPlay ~~~");

        if (s != null) {
            ActionCallback play = new Play(s) {

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                	log.debug("sendUri  failure~~~");
                }
            };
            if (dlnaService != null) {
            	dlnaService.getControlPoint().execute(play);
            }
        }
    }
    
    /**
     * Finds the AVTransport service on the given device itself rather than using the shared field,
     * so the stop reaches that device even if the field now belongs to another chain. Failure is
     * only logged.
     */
    private void sendStop(RemoteDevice device) {
    	log.debug("sendStop ~~~");
    	
        Service avTransportService = null;
        for (Service service : device.getServices()) {
            if (service.getServiceType().getType().equals("AVTransport")) {
            	avTransportService = service;
            }
        }
        if (avTransportService != null) {
            ActionCallback stop = new Stop(avTransportService) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                	log.debug("failure ~~~");
                }
            };
            if (dlnaService != null) {
            	dlnaService.getControlPoint().execute(stop);
            }
        }
    }
}
