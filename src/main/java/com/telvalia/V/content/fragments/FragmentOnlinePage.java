/*
 * Shows a grid of video-site shortcuts and opens the chosen site in an embedded WebView, then
 * turns what the user browses into playback. The site list depends on the device locale's country,
 * and picking an icon swaps the grid for a fresh WebView. MyWebViewClient records each page start
 * in currentPageUrl and referUrl56, shows the parser bar on recognized video pages, and hands
 * direct media links to the App players. The parser button runs ParserVideoUrlTask, which reads
 * that shared state on a background thread and resolves the page through VParser into a playable
 * Video. mVParser must be built in onCreate before any task runs.
 */
package com.telvalia.V.content.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.UMEventDefine;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.Log;
import com.umeng.analytics.MobclickAgent;
import com.yixia.vparser.VParser;
import com.yixia.vparser.model.Video;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class FragmentOnlinePage extends BaseFragment implements
		AdapterView.OnItemClickListener,
		View.OnClickListener {

	private final Log log = new Log(this.getClass());

	private WebView mWebView;
	private GridView mGridView;
	/**
	 * Holds the WebView added in showWebView; its parent mContainerLayout is hidden in grid mode
	 * and shown in web mode.
	 */
	private LinearLayout mContainer;
	private LinearLayout mContainerLayout;
	private ProgressBar mProgressBarWebLoad;
	private List<WebIcons> mWebSites;
	private IconsAdapter mIconsAdapter;
	/**
	 * Parser bar, made visible in onPageStarted only while isVideoSitePage accepts the current
	 * URL.
	 */
	private LinearLayout llVideoParser;
	private Button btnParserOnlineVideo;

	/**
	 * Set on every page start and read by onClick; it stays null until the first page starts, so
	 * the parser button does nothing before then.
	 */
	private String currentPageUrl = null;
	/**
	 * Last page seen under the desktop /u or /w prefixes; doInBackground uses it to rebuild the
	 * address for mobile /view/id pages.
	 */
	private String referUrl56 = null;

	private VParser mVParser;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.info("onCreate");
		// Built once per fragment; ParserVideoUrlTask calls it from its worker thread.
		mVParser = new VParser(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log.info("onCreateView");
		View view = inflater.inflate(R.layout.page_video_online, container,
				false);
		mContainerLayout = (LinearLayout) view.findViewById(R.id.web_page_container_container);
		mContainer = (LinearLayout) view.findViewById(R.id.web_page_container);
		mProgressBarWebLoad = (ProgressBar) view.findViewById(R.id.pb_fragment_video_online);
		mProgressBarWebLoad.setVisibility(View.GONE);
		mGridView = (GridView) view.findViewById(R.id.gv_web_sites_icons);
		llVideoParser = (LinearLayout) view
				.findViewById(R.id.ll_video_online_parser);
		btnParserOnlineVideo = (Button) view
				.findViewById(R.id.btn_video_online_parser);
		btnParserOnlineVideo.setOnClickListener(this);
		// Views must be bound before resetView, which touches llVideoParser, mContainerLayout and
		// mGridView.
		resetView();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		log.info("onViewCreated");
	}

	/**
	 * Returns to grid mode: it hides the web area and parser bar and rebuilds the site list and
	 * adapter. The current WebView is left in place, not destroyed.
	 */
	private void resetView() {
		llVideoParser.setVisibility(View.GONE);
		mContainerLayout.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);

		String storeUrl = MobclickAgent.getConfigParams(getActivity(),
				"kx_store_url");
		if (TextUtils.isEmpty(storeUrl)) {
		}

		mWebSites = new ArrayList<WebIcons>();
		// Only a device country of exactly "CN" gets the long list; every other country gets a
		// single entry.
		if (getResources().getConfiguration().locale.getCountry().equals(
				"CN")) {
			mWebSites.add(new WebIcons(R.drawable.website_icon_youku, "youku",
					"http://www.youku.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_tudou, "tudou",
					"http://www.tudou.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_56, "56",
					"http://www.56.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_letv, "letv",
					"http://www.le.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_qq, "",
					"http://m.v.qq.com/"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_pps, "pps",
					"http://www.pps.tv"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_pptv, "pptv",
					"http://m.pptv.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_yinyuetai,
					"yinyuetai", "http://m.yinyuetai.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_ku6, "ku6",
					"http://m.ku6.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_m1905, "m1905",
					"http://m.1905.com"));
			mWebSites.add(new WebIcons(R.drawable.website_icon_163, "wangyi",
					"http://v.163.com"));
		} else {
			mWebSites.add(new WebIcons(R.drawable.website_icon_youtube, "youtube",
					"http://m.youtube.com"));
		}
		mIconsAdapter = new IconsAdapter(getActivity(), mWebSites);
		mGridView.setAdapter(mIconsAdapter);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroyView() {
		log.info("onDestroyView");
		super.onDestroyView();
		// The null check and reset mean onBackUpPressed and showWebView never touch a destroyed
		// WebView.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes mWebSites directly, which holds because the same list backs the adapter.
		showWebView(mWebSites.get(pos).website);
	}

	private void showWebView(String site) {
		// Each site opens in a fresh WebView that replaces (and destroys) the previous one in the
		// container, so back history never crosses sites.
		if (mWebView != null) {
			mWebView.destroy();
		}
		mWebView = new WebView(getActivity());
		mContainer.removeAllViews();
		mContainer.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mGridView.setVisibility(View.GONE);
		mContainerLayout.setVisibility(View.VISIBLE);
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				log.info("Progress:" + newProgress);
				// The bar is shown for any progress below 100 and hidden at exactly 100, so a
				// reload makes it appear again.
				if (!mProgressBarWebLoad.isShown()
						&& (newProgress != 100)) {
					mProgressBarWebLoad
							.setVisibility(View.VISIBLE);
				}
				mProgressBarWebLoad.setProgress(newProgress);

				if (newProgress == 100) {
					mProgressBarWebLoad
							.setVisibility(View.GONE);
				}
			}
		});
		mWebView.loadUrl(site);
		mWebView.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * Decides by URL prefix whether a page should offer the parser button. Some prefixes also need
	 * a minimum length: the v.163.com prefix is 17 characters, so length > 30 requires more than
	 * 13 characters after it.
	 */
	private boolean isVideoSitePage(String url) {
		boolean isVideo = false;
		if (url.startsWith("http://v.youku.com")
				|| url.startsWith("http://www.tudou.com/listplay")
				|| url.startsWith("http://www.tudou.com/albumplay")
				|| url.startsWith("http://m.56.com/view")
				|| url.startsWith("http://m.letv.com/vplay_")
				|| url.startsWith("http://m.ku6.com/show")
				|| url.startsWith("http://m.iqiyi.com/play.html")
				|| url.startsWith("http://m.pps.tv/play")
				|| ((url.startsWith("http://v.163.com/")) && url.length() > 30)
				|| (url.startsWith("http://v.yinyuetai.com/video/"))
				|| url.startsWith("http://v.yinyuetai.com/wap/video/")
				|| url.startsWith("http://m.pptv.com/show/")) {
			return true;
		}
		if (url.startsWith("http://tv.sohu.com/") && url.length() > 27) {
			int secondPartMarkIndex = url.indexOf("/", 19);
			if (secondPartMarkIndex != -1) {
				String middle = url.substring(19, secondPartMarkIndex);
				if (!TextUtils.isEmpty(middle) && middle.matches("[0-9]+")) {
					return true;
				}
			}
		}

		if (url.startsWith("http://my.tv.sohu.com/us/")
				|| url.startsWith("http://my.tv.sohu.com/pl/")) {
			return true;
		}
		if (url.startsWith("http://m.v.qq.com/cover/")) {
			return true;
		}
		return isVideo;
	}

	@Override
	public boolean onBackUpPressed() {
		boolean handleBackPressedResult = false;
		log.info("onBackUpPressed");
		if (mWebView != null
				&& mWebView.canGoBack()) {
			// Pause the WebView through reflection, then always navigate back and resume it for the
			// page it goes back to
			try {
				// WebView.onPause is looked up by name, so the call works without compile-time
				// access to that method.
				mWebView.getClass().getMethod("onPause")
						.invoke(mWebView, (Object[]) null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return true;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return true;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return true;
			} finally {
				mWebView.goBack();
				mWebView.onResume();
			}
			handleBackPressedResult = true;
		} else if (mContainerLayout != null && mContainerLayout.isShown()) {
			resetView();
			handleBackPressedResult = true;
		}
		return handleBackPressedResult;
	}

	/**
	 * Binds each WebIcons entry to a grid cell, with the icon as the background and the name as
	 * the label.
	 */
	class IconsAdapter extends BaseAdapter {

		private Context mContext;
		private List<WebIcons> mWebIcons;
		private LayoutInflater inflater;

		public IconsAdapter(Context context, List<WebIcons> icons) {
			this.mContext = context;
			this.mWebIcons = icons;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mWebIcons.size();
		}

		@Override
		public Object getItem(int location) {
			return mWebIcons.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled cell already carries its ViewHolder in its tag, so findViewById runs only
			// for newly inflated cells.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.gridview_item, parent,
						false);
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.item_image);
				viewHolder.mTvName = (TextView) convertView
						.findViewById(R.id.item_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.mImageView.setBackgroundResource(mWebIcons
					.get(position).iconRes);
			viewHolder.mTvName.setText(mWebIcons.get(position).name);
			return convertView;
		}

		class ViewHolder {
			ImageView mImageView;
			TextView mTvName;
		}

	}

	class WebIcons {
		String name;
		int iconRes;
		String website;

		public WebIcons(int resId, String name, String webSite) {
			this.name = name;
			this.iconRes = resId;
			this.website = webSite;
		}
	}

	/**
	 * Tracks navigation so the parser state follows the page, and intercepts links that point
	 * straight at media.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			log.info("onPageStarted:" + url);
			// Recorded before the checks below so the parser button always acts on the page that
			// most recently started loading.
			currentPageUrl = url;
			if (url.startsWith("http://www.56.com/u")
					|| url.startsWith("http://www.56.com/w")) {
				referUrl56 = url;
			}
			if (isVideoSitePage(currentPageUrl)) {
				if (!llVideoParser.isShown()) {
					llVideoParser.setVisibility(View.VISIBLE);
				}
			} else if (llVideoParser.isShown()) {
				llVideoParser.setVisibility(View.GONE);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log.info("shouldOverrideUrlLoading:" + url);
			// Returning true stops the WebView from loading a URL that was handed to a player.
			// When playMedia declines, the default handling loads it normally.
			if (playMedia(mWebView.getTitle(), url,
					mWebView.getUrl())) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		};
	}

	/**
	 * Wraps the URL in a FileItemVideo, with the page URL as referer, passes it to the App video
	 * player and logs an analytics event. It always returns true.
	 */
	private boolean playVideoDirect(String title, String mediaUrl,
			String webUrl) {
		log.info("playVideo title:" + title);
		log.info("playVideo mediaUrl:" + mediaUrl);
		log.info("playVideo webUrl:" + webUrl);
		FileItemVideo fiv = new FileItemVideo();
		fiv.title = title;
		fiv.path = mediaUrl;
		fiv.referer = webUrl;
		((App) getActivity().getApplication()).playOnLineVideo(fiv);
		MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_OnLine_Video);
		return true;
	}

	private boolean playMedia(String title, String mediaUrl, String webUrl) {
		log.info("playMedia title:" + title);
		log.info("playMedia mediaUrl:" + mediaUrl);
		log.info("playMedia webUrl:" + webUrl);
		boolean playHandleResult = false;
		if (mediaUrl.startsWith("rtsp://") || FileUtils.isMediaUrl(mediaUrl)) {
			if (FileUtils.isAudio(mediaUrl)) {
				FileItemAudio fia = new FileItemAudio();
				fia.title = title;
				fia.path = mediaUrl;
				fia.referer = webUrl;
				((App) getActivity().getApplication()).playOnLineAudio(fia);
				MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_OnLine_Audio);
				playHandleResult = true;
			} else if (FileUtils.ifImgFile(mediaUrl)) {
				FileItemImage fii = new FileItemImage();
				fii.title = title;
				fii.path = mediaUrl;
				fii.referer = webUrl;
				((App) getActivity().getApplication()).playOnLineImages(fii);
				MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_OnLine_Image);
				playHandleResult = true;
			} else {
				playVideoDirect(title, mediaUrl, webUrl);
				playHandleResult = true;
			}
		}
		return playHandleResult;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video_online_parser:
			if (!TextUtils.isEmpty(currentPageUrl)) {
				// A new task is created on every tap because an AsyncTask instance can run only
				// once; it gets a snapshot of currentPageUrl.
				new ParserVideoUrlTask(currentPageUrl)
						.execute(0);
			}
			break;
		}
	}

	class ParserVideoUrlTask extends
			AsyncTask<Integer, Integer, Video> {
		private String webUrl = null;
		private ProgressDialog progressDialog = null;

		public ParserVideoUrlTask(String url) {
			super();
			webUrl = url;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.dialog_message_loading_video));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Video doInBackground(Integer... params) {
			if (!TextUtils.isEmpty(webUrl)) {
				if (!webUrl.startsWith("http://m.56.com/view/id")) {
					// Mobile pages are mapped to their desktop counterparts before parsing
					if (webUrl.startsWith("http://m.ku6.com/show")) {
						String wwwUrl = "http://www" + webUrl.substring(webUrl.indexOf("."));
						log.info("True ku6 website is:" + wwwUrl);
						return mVParser.parse(wwwUrl);
					}
					if (webUrl.startsWith("http://m.pptv.com/show/")) {
						String realUrl = "http://v.pptv.com/show/" + webUrl.substring(23);
						log.info("True pptv website is:" + realUrl);
						return mVParser.parse(realUrl);
					}
					if (webUrl.startsWith("http://m.v.qq.com/cover/")) {
						String realUrl = webUrl.replaceFirst("m.", "");
						log.info("True qq video website is:" + realUrl);
						return mVParser.parse(realUrl);
					}
					return mVParser.parse(webUrl);
				} else {
					String id = webUrl.substring(
							webUrl.indexOf("-") + 1, webUrl.lastIndexOf("."));
					if (referUrl56 != null) {
						if (referUrl56.contains(id)) {
							String parserUrl = referUrl56;
							log.info("parserUrl:" + parserUrl);
							return mVParser.parse(parserUrl);
						} else {
							// Keeps referUrl56 up to and including its first "_" and appends the
							// new id. For example, ".../u/v_XYZ.html" with id "ABC" gives
							// ".../u/v_ABC.html".
							String parserUrl = referUrl56.substring(0,
									referUrl56.indexOf("_") + 1);
							parserUrl += id + ".html";
							log.info("parserUrl:" + parserUrl);
							return mVParser.parse(parserUrl);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Video result) {
			// The dialog is dismissed first, so it closes even when the fragment has since been
			// detached.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Once the fragment is detached there is no context for a toast or the App player, so
			// the result is dropped.
			if (getActivity() == null) {
				return;
			}

			// A Video without a videoUri counts as a failure just like a null result, and only a
			// toast is shown.
			if (result == null || TextUtils.isEmpty(result.videoUri)) {
				Toast.makeText(getActivity(),
						R.string.toast_video_load_failed,
						Toast.LENGTH_SHORT).show();
			} else {
				if (playVideoDirect(result.title, result.videoUri,
						result.videoSiteUri)) {
				}
			}
		}
	}

}
