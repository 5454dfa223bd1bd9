/*
 * Lists the device's media from the Android MediaStore. The page starts with three category
 * entries: video, audio and image. Choosing one hands a QueryMediaStoreTask to the thread pool;
 * behind a progress dialog, it reads the matching provider table into FileItem objects. On success
 * it swaps them into mFileItemList, which backs the adapter. Tapping a media entry plays every
 * entry of that type in the list, starting at the tapped one, and a long press hands them to the
 * DLNA picker. isClassView tracks whether the categories are showing, so back returns to them from
 * a result list and otherwise reports false.
 */
package com.telvalia.V.content.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.UMEventDefine;
import com.telvalia.V.activity.DlnaDmrPicker;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemClass;
import com.telvalia.V.model.FileItemFolderParent;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.utils.Log;
import com.common.thread.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地页面（Android MediaStore）
 * 
 */
public class FragmentLocalMediaStorePage extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView mListView;

	private FileItemListAdapter mFileItemListAdapter;
	private final Log log = new Log(getClass());
	/**
	 * Created in the constructor and wrapped by each adapter built in onViewCreated. It is changed
	 * only from UI callbacks and onPostExecute, never from the background query.
	 */
	private ArrayList<FileItem> mFileItemList;

	/**
	 * True while the three category entries are shown; it is set false as soon as a query starts.
	 */
	private volatile boolean isClassView;
	/**
	 * Order matters: getMediaStoreImages reads each column through its index in this array, so
	 * reordering means changing those reads as well.
	 */
	private static String[] imageCols = {
	        MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,        
	};
	
	/**
	 * The last column gives the duration, which only videos and audio carry.
	 */
	private static String[] videoCols = {
	        MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
    };

    /**
     * The artist column is read at index 6 into FileItemAudio.artist.
     */
    private static String[] audioCols = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.MIME_TYPE,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.Artists.ARTIST
    };

	/**
	 * Building the list here, not in onViewCreated, keeps it alive when the view is recreated.
	 */
	public FragmentLocalMediaStorePage() {
		mFileItemList = new ArrayList<FileItem>();
		isClassView = true;
	}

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
		boolean ret = true;

		// From a result list, back rebuilds the categories; on the categories it returns false so
		// the host handles back.
		if (!isClassView) {
			initFileList();
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.info("onCreateView");
		return inflater.inflate(R.layout.page_local_media_store, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		log.info("onViewCreated");
		mListView = (ListView) view.findViewById(R.id.page_lst_local_media_store);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		// A new adapter is made for each new view but wraps the same list.
		mFileItemListAdapter = new FileItemListAdapter(getActivity(), mFileItemList);
		mListView.setAdapter(mFileItemListAdapter);
		
		// 初期化文件列表
		initFileList();
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		log.info("onDestroyView");
		super.onDestroyView();
	}

	/**
	 * 初始化文件列表
	 */
	private void initFileList() {
		mFileItemList.clear();
		mFileItemList.add(new FileItemClass(getString(R.string.str_video)));
		mFileItemList.add(new FileItemClass(getString(R.string.str_audio)));
		mFileItemList.add(new FileItemClass(getString(R.string.str_image)));
		mFileItemListAdapter.notifyDataSetChanged();
		
		// Set after the list is rebuilt, so back on the categories then reports false.
		isClassView = true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean ret = true;
		FileItem item = mFileItemList.get(position);
		log.debug("onItemLongClick  item:" + item.title);

		// 视频,音频,图片的支持长按播放
		int type = item.itemType;
		// Only video, audio and image entries open the DLNA renderer picker. The picker gets all
		// entries of that type and the pressed one's position among them; other entries leave the
		// long press unhandled.
		if (type >= FileItem.ItemType.VIDEO && type <= FileItem.ItemType.IMAGE) {
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem fi : mFileItemList) {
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
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = mFileItemList.get(position);

		switch (item.itemType) {
		case FileItem.ItemType.PARENT_FOLDER:
			onBackUpPressed();
			break;

		case FileItem.ItemType.CLASS: {
			// The category is known only by comparing its title with the same string resources
			// initFileList uses.
			AsyncTask<Integer, Integer, Integer> query = null;
			if (item.title.equals(getActivity().getString(R.string.str_video))) {
				query = new QueryMediaStoreTask(FileItem.ItemType.VIDEO);
			} else if (item.title.equals(getActivity().getString(R.string.str_audio))) {
				query = new QueryMediaStoreTask(FileItem.ItemType.AUDIO);
			} else if (item.title.equals(getActivity().getString(R.string.str_image))) {
				query = new QueryMediaStoreTask(FileItem.ItemType.IMAGE);
			}

			ThreadPool.addTaskInPool(query, 0);
			// Set before the query finishes, so back rebuilds the categories even when the query
			// is cancelled.
			isClassView = false;
			break;
		}

		case FileItem.ItemType.VIDEO: {
			// Example: with [up, v1, v2, v3], tapping v3 plays [v1, v2, v3] from index 2; the up
			// entry is left out because its type differs.
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem fi : mFileItemList) {
				if (fi.itemType == FileItem.ItemType.VIDEO) {
					files.add(fi);
				}
			}
			int index = files.indexOf(item);
			((App) getActivity().getApplication()).playLocalVideos(files, index);
			MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_Local_MediaStore_Video);
		}
			break;

		case FileItem.ItemType.AUDIO: {
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem fi : mFileItemList) {
				if (fi.itemType == FileItem.ItemType.AUDIO) {
					files.add(fi);
				}
			}
			int index = files.indexOf(item);
			((App) getActivity().getApplication()).playLocalAudios(files, index);
			MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_Local_MediaStore_Audio);
		}
			break;

		case FileItem.ItemType.IMAGE: {
			// The cast holds because getMediaStoreImages builds IMAGE entries as FileItemImage.
			ArrayList<FileItemImage> files = new ArrayList<FileItemImage>();
			for (FileItem fi : mFileItemList) {
				if (fi.itemType == FileItem.ItemType.IMAGE) {
					files.add((FileItemImage)fi);
				}
			}
			int index = files.indexOf(item);
			((App) getActivity().getApplication()).playLocalImages(files, index);
			MobclickAgent.onEvent(getActivity(), UMEventDefine.Event_Play_Local_MediaStore_Image);
		}
			break;

		default:
			break;
		}
	}

    private List<FileItem> getMediaStoreVideos() {
        List<FileItem> list = new ArrayList<>();
        // Every result list starts with the up entry, so it is never empty, and tapping that entry
        // (PARENT_FOLDER) goes back to the categories.
        list.add(new FileItemFolderParent(getString(R.string.up_folder)));
        Cursor cursor = null;
        try {
            // No selection and no sort order, so every row of the external video table comes back
            // in the provider's default order. This runs on the background thread through
            // doInBackground.
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoCols,
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileItemVideo item = new FileItemVideo();
                    // getColumnIndexOrThrow throws when a column is missing; the catch below then
                    // returns the rows read so far after the up entry.
                    item._id = cursor.getLong(cursor.getColumnIndexOrThrow(videoCols[0]));
                    item.path = cursor.getString(cursor.getColumnIndexOrThrow(videoCols[1]));
                    item.title = cursor.getString(cursor.getColumnIndexOrThrow(videoCols[2]));
                    item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(videoCols[3]));
                    item.file_size = cursor.getLong(cursor.getColumnIndexOrThrow(videoCols[4]));
                    item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(videoCols[5]));
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception mid-loop.
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private List<FileItem> getMediaStoreAudios() {
        List<FileItem> list = new ArrayList<>();
        list.add(new FileItemFolderParent(getString(R.string.up_folder)));
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioCols,
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileItemAudio item = new FileItemAudio();
                    item._id = cursor.getLong(cursor.getColumnIndexOrThrow(audioCols[0]));
                    item.path = cursor.getString(cursor.getColumnIndexOrThrow(audioCols[1]));
                    item.title = cursor.getString(cursor.getColumnIndexOrThrow(audioCols[2]));
                    item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(audioCols[3]));
                    item.file_size = cursor.getLong(cursor.getColumnIndexOrThrow(audioCols[4]));
                    item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(audioCols[5]));
                    // Artist comes from the Artists column name, which the audio table query
                    // accepts as part of audioCols.
                    item.artist = cursor.getString(cursor.getColumnIndexOrThrow(audioCols[6]));
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private List<FileItem> getMediaStoreImages() {
        List<FileItem> list = new ArrayList<>();
        list.add(new FileItemFolderParent(getString(R.string.up_folder)));
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageCols,
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileItemImage item = new FileItemImage();
                    item._id = cursor.getLong(cursor.getColumnIndexOrThrow(imageCols[0]));
                    item.path = cursor.getString(cursor.getColumnIndexOrThrow(imageCols[1]));
                    item.title = cursor.getString(cursor.getColumnIndexOrThrow(imageCols[2]));
                    item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(imageCols[3]));
                    // Images read five columns and set no duration.
                    item.file_size = cursor.getLong(cursor.getColumnIndexOrThrow(imageCols[4]));
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

	/**
	 * 读取媒体库
	 * 
	 */
	class QueryMediaStoreTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog loadingDialog;
		private int type;
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask orders those two calls.
		 */
		private List<FileItem> result;

		QueryMediaStoreTask(int type) {
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
			// 显示查询对话框
			loadingDialog = new ProgressDialog(FragmentLocalMediaStorePage.this.getContext());
			loadingDialog.setMessage(getString(R.string.media_store_querying));
			// Touching outside doesn't close the dialog; only a cancel, such as the back key,
			// stops the query.
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt the worker. AsyncTask then calls onCancelled
					// instead of onPostExecute, and the cancel has already closed the dialog.
					QueryMediaStoreTask.this.cancel(true);
				}
			});
			
			loadingDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			List<FileItem> list = null;
			// The type comes from the constructor, so the category chosen in onItemClick decides
			// which table is read.
			switch (type) {
			case FileItem.ItemType.VIDEO:
				list = getMediaStoreVideos();
				break;
			case FileItem.ItemType.AUDIO:
				list = getMediaStoreAudios();
				break;
			case FileItem.ItemType.IMAGE:
				list = getMediaStoreImages();
				break;
			default:
				break;
			}

			// When the query was cancelled from the dialog, the shared list is left as it was and
			// -1 is returned. list is null only for a type other than video, audio or image.
			if (list != null && !isCancelled()) {
				result = list;

				return 0;
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer ret) {
			// The dialog is closed and dropped before the list changes, whatever the result.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			
			// The list is refilled here, on the thread the ListView reads it on, and only on
			// success, so a cancelled query leaves the view showing its previous contents.
			if (ret.intValue() == 0) {
				// Clearing and adding to the same list keeps the adapter's reference valid, so
				// notifyDataSetChanged is enough to redraw.
				mFileItemList.clear();
				mFileItemList.addAll(result);
				mFileItemListAdapter.notifyDataSetChanged();
			}
		}
	}
}
