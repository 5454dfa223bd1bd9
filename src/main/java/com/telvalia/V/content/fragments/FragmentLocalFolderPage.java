/*
 * Lets the user browse the device's storage as a folder list, starting from two category entries:
 * the SD card and the phone root. Choosing one sets strTopPath, and openDir fills the shared
 * mFileItems list with an up entry plus the entries that accept lets through, sorts them by type
 * and then by name, and refreshes the adapter. Tapping a media entry plays every entry of that
 * type in the current list, starting at the tapped one, and a long press sends them to the DLNA
 * renderer picker instead. Back climbs one directory at a time until strTopPath, then returns to
 * the categories, and reports false once they are already shown.
 */
package com.telvalia.V.content.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.UMEventDefine;
import com.telvalia.V.activity.DlnaDmrPicker;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemClass;
import com.telvalia.V.model.FileItemFolder;
import com.telvalia.V.model.FileItemFolderParent;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 本地页面（文件夹）
 * 
 */
public class FragmentLocalFolderPage extends BaseFragment implements AdapterView.OnItemClickListener, FilenameFilter, AdapterView.OnItemLongClickListener {
	private TextView mPathView;
	private ListView mListView;

	/**
	 * Backing list of the adapter, so a ListView position indexes it directly; it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<FileItem> mFileItems;
	private FileItemListAdapter mFileItemListAdapter;

	private final Log log = new Log(getClass());

	/* 是否显示顶层分类列表 */
	private volatile boolean isTopContent = true;
	
	/* 当前目录 */
	private File mCurrentDir = null;
	
	/* 主目录 */
	private String strTopPath = null;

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
	public boolean onBackUpPressed() {
		log.info("onBackUpPressed");
		return back2ParentDir();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.info("onCreateView");
		return inflater.inflate(R.layout.page_local_folder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		log.info("onViewCreated");
		mPathView =  (TextView) view.findViewById(R.id.page_local_folder_path);
		mListView = (ListView) view.findViewById(R.id.page_lst_local_folder);
		
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		initList();
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * 初期化目录
	 */
	private void initList() {
		// With mCurrentDir null and isTopContent true, back2ParentDir returns false, so a back
		// press on the category list is left to the caller.
		isTopContent = true;
		mCurrentDir = null;
		mPathView.setVisibility(View.GONE);
		
		// The list and adapter are created only once and then reused, so later calls just refill
		// the same list.
		if (null == mFileItems) {
			mFileItems = new ArrayList<FileItem>();
		}
		
		if (null == mFileItemListAdapter) {
			mFileItemListAdapter = new FileItemListAdapter(getActivity(), mFileItems);
		}
		
		mListView.setAdapter(mFileItemListAdapter);
		mFileItems.clear();
		mFileItems.add(new FileItemClass(getString(R.string.phone_sd)));
		mFileItems.add(new FileItemClass(getString(R.string.phone_rom)));
		mFileItemListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		log.info("onDestroyView");
		super.onDestroyView();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean ret = true;
		// The adapter shows mFileItems in order, so position maps straight to the pressed item.
		FileItem item = mFileItems.get(position);
		
		// 视频,音频,图片的支持长按播放
		int type = item.itemType;
		switch (type) {
		case FileItem.ItemType.VIDEO:
		case FileItem.ItemType.AUDIO:
		case FileItem.ItemType.IMAGE:
			{
				// Example: with [up, a.mp4, b.mp4, c.mp3], a long press on b.mp4 sends [a.mp4,
				// b.mp4] with index 1.
				ArrayList<FileItem> files = new ArrayList<FileItem>();
				for (FileItem fi : mFileItems) {
					if (fi.itemType == type) {
						files.add(fi);
					}
				}
				int index = files.indexOf(item);
				
				Intent intent = new Intent(getActivity(), DlnaDmrPicker.class);
				intent.putExtra(App.Key_Intent_FileItemList_Index, index);
				intent.putParcelableArrayListExtra(App.Key_Intent_FileItemList, files);
				intent.putExtra(App.Key_Intent_FileItemList_Type, type);
				intent.putExtra(App.Key_Intent_Dlna_Picker_With_local, true);
				startActivity(intent);
			}
			break;
			
		default:
			// Other entry types leave the long press unconsumed.
			ret = false;
			break;
		}
		
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = mFileItems.get(position);
		
		switch (item.itemType) {
		case FileItem.ItemType.PARENT_FOLDER:
			back2ParentDir();
			break;
			
		case FileItem.ItemType.FOLDER:
			openDir(item);
			break;

		case FileItem.ItemType.CLASS:
			// Category entries are told apart only by their titles, which must match the strings
			// initList uses to build them.
			if (item.title.equals(getString(R.string.phone_sd))) {
				openSdCard();
			} else if (item.title.equals(getString(R.string.phone_rom))) {
				// 手机内容
				openPhoneRom();
			}
			break;

		case FileItem.ItemType.VIDEO: {
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem fi : mFileItems) {
				if (fi.itemType == FileItem.ItemType.VIDEO) {
					files.add(fi);
				}
			}
			int index = files.indexOf(item);
			((App) getActivity().getApplication()).playLocalVideos(files, index);
			MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_Local_Folder_Video);
		}
			break;

		case FileItem.ItemType.AUDIO: {
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem fi : mFileItems) {
				if (fi.itemType == FileItem.ItemType.AUDIO) {
					files.add(fi);
				}
			}
			int index = files.indexOf(item);
			((App) getActivity().getApplication()).playLocalAudios(files, index);
			MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_Local_Folder_Audio);
		}
			break;

		case FileItem.ItemType.IMAGE: {
			ArrayList<FileItemImage> files = new ArrayList<FileItemImage>();
			for (FileItem fi : mFileItems) {
				if (fi.itemType == FileItem.ItemType.IMAGE) {
					files.add((FileItemImage) fi);
				}
			}
			int index = files.indexOf(item);
			((App) getActivity().getApplication()).playLocalImages(files, index);
			MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_Local_Folder_Image);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * 返回上一层目录
	 * @return 是否可以返回上一层目录
	 */
	private boolean back2ParentDir() {
		boolean ret = true;
		
		// Example: with strTopPath "/storage/x" and current "/storage/x/DCIM", it opens
		// "/storage/x"; a second press finds the current dir equal to the top path and goes back
		// to the categories.
		if (null != mCurrentDir
				&& !mCurrentDir.getAbsolutePath().equals(strTopPath)) {
			openDir(mCurrentDir.getParentFile().getAbsolutePath());
		} else if (!isTopContent) {
			initList();
		} else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * 打开SDCARD的目录
	 */
	private void openSdCard() {
		// Only a MEDIA_MOUNTED state counts as an available card; any other state shows a toast
		// and keeps the category list.
		boolean sdCardExist = Environment.getExternalStorageState()   
		                    .equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在

		if (sdCardExist) {
			// strTopPath marks the highest directory that back2ParentDir will climb to.
			strTopPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			openDir(strTopPath);
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.toast_no_sdcard), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 打开手机ROM的目录
	 */
	private void openPhoneRom() {
		// The phone root is the file system root, so back from "/" goes straight to the
		// categories.
		strTopPath = "/";
		openDir(strTopPath);
	}
	
	/**
	 * 打开一个目录项目
	 * @param item 目录项目
	 */
	private void openDir(FileItem item) {
		openDir(item.path);
	}

	/**
	 * 打开一个新的目录
	 * @param dirPath 目录路径
	 */
	private void openDir(String dirPath) {
		File dir = new File(dirPath);
		// A path that doesn't exist leaves the list, mCurrentDir and the path label as they were.
		if (!dir.exists()) {
			return;
		}
		
		mCurrentDir = dir;
		
		// 添加返回上一层的项目
		mFileItems.clear();
		mFileItems.add(new FileItemFolderParent(getString(R.string.up_folder)));
		
		// 搜索新目录的内容
		File[] files = dir.listFiles(this);
		// listFiles returns null when the directory can't be listed, and then the list holds only
		// the up entry.
		if (files != null && files.length > 0) {
			String mimeType;
			for (File f : files) {
				// The MIME type guessed from the path chooses the item class; anything that isn't
				// video, audio or image becomes a folder if it is a directory, or a plain FileItem
				// otherwise.
				mimeType = FileUtils.getFileMimeType(f.getAbsolutePath());
				if (mimeType.toLowerCase(Locale.getDefault()).startsWith("video")) {
					// 视频
					FileItemVideo fiv = new FileItemVideo();
					fiv.title = f.getName();
					fiv.path = f.getAbsolutePath();
					fiv.mimeType = mimeType;
					fiv.file_size = f.length();
					mFileItems.add(fiv);
				} else if (mimeType.toLowerCase(Locale.getDefault()).startsWith("audio")) {
					// 音频
					FileItemAudio fia = new FileItemAudio();
					fia.title = f.getName();
					fia.path = f.getAbsolutePath();
					fia.mimeType = mimeType;
					fia.file_size = f.length();
					mFileItems.add(fia);
				} else if (mimeType.toLowerCase(Locale.getDefault()).startsWith("image")) {
					// 图片
					FileItemImage fii = new FileItemImage();
					fii.title = f.getName();
					fii.path = f.getAbsolutePath();
					fii.mimeType = mimeType;
					fii.file_size = f.length();
					mFileItems.add(fii);
				} else {
					if (f.isDirectory()) {
						FileItemFolder fif = new FileItemFolder();
						fif.title = f.getName();
						fif.path = f.getAbsolutePath();
						mFileItems.add(fif);
					} else {
						FileItem fi = new FileItem();
						fi.title = f.getName();
						fi.path = f.getAbsolutePath();
						fi.file_size = f.length();
						mFileItems.add(fi);
					}
					
				}
			}
			
			// 排序
			Collections.sort(mFileItems, new CompareFileItem());
		}
		mFileItemListAdapter.notifyDataSetChanged();
		// Jump back to the top so a new folder doesn't open at the old scroll position.
		mListView.setSelection(0);
		
		// Once any directory is shown, back no longer means leaving the page.
		isTopContent = false;
		
		if (!mPathView.isShown()) {
			mPathView.setVisibility(View.VISIBLE);
		}
		mPathView.setText(dirPath);
	}

	@Override
	public boolean accept(File dir, String filename) {
		// Keeps only names that don't start with ".", aren't hidden, can be read, and are either
		// directories or files that the FileUtils name checks class as image, audio or video.
		boolean ret = false;
		
		if (!filename.startsWith(".")) {
			File file = new File(String.format("%s/%s", dir.getAbsolutePath(), filename));
			if (!file.isHidden()) {
				// 目录或多媒体文件
				if (file.canRead()
					&& (file.isDirectory()
							|| FileUtils.ifImgFile(filename)
							|| FileUtils.ifAudioFile(filename)
							|| FileUtils.ifVideoFile(filename))) {
					ret = true;
				}
			}
		}
		
		return ret;
	}

	/**
	 * 排序
	 *
	 */
	public class CompareFileItem implements Comparator<FileItem>
	{
		/**
		 * Working value kept as a field, so one comparator instance shouldn't be used by two sorts
		 * at once.
		 */
		int result;
		@Override
		public int compare(FileItem object1, FileItem object2)
		{
			// Sorts first by itemType and then by title ignoring case. For example, two folders
			// "b" and "A" sort as "A", "b".
			result = object1.itemType - object2.itemType;
			
			if (result == 0) {
				result = object1.title.compareToIgnoreCase(object2.title);
			}
			return result;
		}
	}
}
