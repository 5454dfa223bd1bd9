/*
 * Binds a list of local FileItem entries to file_item rows, choosing the icon, size, duration and
 * arrow visibility from each entry's type. Each bind first resets the arrow, size and time fields
 * to hidden, and then the type branch turns on only what that type uses. Category headers get
 * their icon by comparing the title with localized string resources. Video and audio entries are
 * cast to their subclasses to read a duration, and sizes are formatted by FileUtils.showFileSize.
 */
package com.telvalia.V.content.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalia.V.R;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.SystemUtility;

import java.util.List;

/**
 * Lists local FileItem entries, styling each row by its FileItem.ItemType.
 */
public class FileItemListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Kept by reference from the constructor; getCount and getView index it directly.
     */
    private List<FileItem> mFileInfos;
    private LayoutInflater inflater;

	private class ViewHolder {
		public TextView content_size;
		public ImageView itemIcon;
		public TextView itemName;
		public TextView itemTime;
		public ImageView right;
	}
	
	public FileItemListAdapter(Context c, List<FileItem> fileItems){
		mContext = c;
		mFileInfos = fileItems;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mFileInfos.size();
	}

	@Override
	public Object getItem(int id) {
		return id;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up once per inflated row and kept in its tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_item, parent, false);
			viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.file_image);
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.file_item_name);
			viewHolder.content_size = (TextView) convertView.findViewById(R.id.file_item_content_size);
			viewHolder.itemTime = (TextView) convertView.findViewById(R.id.file_item_time);
			viewHolder.right = (ImageView) convertView.findViewById(R.id.file_item_right);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		FileItem item = mFileInfos.get(position);
		//set all default
		viewHolder.right.setVisibility(View.INVISIBLE);
	    // The reset is needed on every bind because a recycled row may still carry visible fields
	    // from the entry it showed before.
	    viewHolder.content_size.setVisibility(View.GONE);
	    viewHolder.itemTime.setVisibility(View.GONE);
	    viewHolder.itemName.setText(item.title);
       	//set icon by item type
	    if(item.itemType == FileItem.ItemType.CLASS){//header
	    	viewHolder.right.setVisibility(View.VISIBLE);
	    	// Header titles are compared with the current locale's strings for video, audio,
	    	// image, SD card and internal storage, in that order, and the first exact match picks
	    	// the icon.
	    	if(item.title.equals(mContext.getString(R.string.str_video))){
		    	viewHolder.itemIcon.setImageResource(R.drawable.class_video);
		    }else if(item.title.equals(mContext.getString(R.string.str_audio))){
		    	viewHolder.itemIcon.setImageResource(R.drawable.class_music);
		    }else if(item.title.equals(mContext.getString(R.string.str_image))){
		    	viewHolder.itemIcon.setImageResource(R.drawable.class_image);
		    }else if(item.title.equals(mContext.getString(R.string.phone_sd))){
		    	viewHolder.itemIcon.setImageResource(R.drawable.sdcard);
		    }else if(item.title.equals(mContext.getString(R.string.phone_rom))){
		    	viewHolder.itemIcon.setImageResource(R.drawable.folder);
		    }
	    }else if(item.itemType == FileItem.ItemType.VIDEO){
        	// VIDEO must only be set on FileItemVideo instances, or this cast throws
        	// ClassCastException.
        	FileItemVideo fiv = (FileItemVideo) item;
        	// A video duration of zero or less leaves the time field hidden. A positive value is
        	// narrowed to int before formatting.
        	if( fiv.duration > 0 ) {
        		viewHolder.itemTime.setVisibility(View.VISIBLE);
        		viewHolder.itemTime.setText(SystemUtility.getTimeString((int) fiv.duration));
        	}
        	viewHolder.content_size.setVisibility(View.VISIBLE);
        	viewHolder.content_size.setText(FileUtils.showFileSize(fiv.file_size));
        	viewHolder.itemIcon.setImageResource(R.drawable.class_video);
	    } else if(item.itemType == FileItem.ItemType.AUDIO) {
        	// AUDIO must only be set on FileItemAudio instances, or this cast throws
        	// ClassCastException.
        	FileItemAudio fia = (FileItemAudio) item;
        	// Any non-zero audio duration is shown, while zero keeps the time field hidden from
        	// the reset above.
        	if( fia.duration != 0 ) {
        		viewHolder.itemTime.setVisibility(View.VISIBLE);
        		viewHolder.itemTime.setText(SystemUtility.getTimeString((int) fia.duration));
        	}
        	viewHolder.content_size.setVisibility(View.VISIBLE);
        	viewHolder.content_size.setText(FileUtils.showFileSize(fia.file_size));
        	viewHolder.itemIcon.setImageResource(R.drawable.class_music);
	    } else if(item.itemType == FileItem.ItemType.IMAGE) {
	    	// Images show a size but never a duration, and the size is read from the base FileItem
	    	// without a cast.
	    	viewHolder.content_size.setVisibility(View.VISIBLE);
        	viewHolder.content_size.setText(FileUtils.showFileSize(item.file_size));
        	viewHolder.itemIcon.setImageResource(R.drawable.class_image);
	    } else if(item.itemType == FileItem.ItemType.PARENT_FOLDER){
	    	// Parent and plain folders render the same way, as a folder with the right arrow visible.
	    	viewHolder.right.setVisibility(View.VISIBLE);
	    	viewHolder.itemIcon.setImageResource(R.drawable.folder);
	    }else if(item.itemType == FileItem.ItemType.FOLDER){
	    	viewHolder.right.setVisibility(View.VISIBLE);
	    	viewHolder.itemIcon.setImageResource(R.drawable.folder);
	    } else if(item.itemType == FileItem.ItemType.FILE){//other files
	    	viewHolder.content_size.setVisibility(View.VISIBLE);
        	viewHolder.content_size.setText(FileUtils.showFileSize(item.file_size));
        	viewHolder.itemTime.setVisibility(View.GONE);
	    	viewHolder.itemIcon.setImageResource(R.drawable.file);
	    }
	    
		return convertView;
	}

}
