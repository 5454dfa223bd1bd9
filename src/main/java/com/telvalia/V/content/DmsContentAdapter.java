/*
 * Presents one level of a media server's browse result as a list: a synthetic up-folder entry
 * first, then the result's containers, then its items. Positions below the container count map to
 * containers, and the rest map to items offset by that count; getCount, getItem and getView all
 * rely on this split. Item rows pick an icon by item class or by the first resource URL, and audio
 * and video rows also show a shortened duration produced by formatStringTime.
 */
package com.telvalia.V.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalia.V.R;
import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.Log;

import java.util.List;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.VideoItem;

public class DmsContentAdapter extends BaseAdapter {
	
	private final Log log = new Log(this.getClass());
	
	private Context mContext;
	private List<Container> mContainers;
	private List<Item> mItems;
	private LayoutInflater inflater;
	private DIDLContent mDidlContent;
	
	private class ViewHolder {
		public TextView content_size;
		public ImageView itemIcon;
		public TextView itemName;
		public TextView itemTime;
		public ImageView right;
	}
	
	public DmsContentAdapter(Context c, DIDLContent d){
		mContext = c;
		mDidlContent = d;
		mContainers = d.getContainers();
		Container backStep = new Container();
		
		backStep.setId("backup");
		backStep.setTitle(c.getString(R.string.up_folder));
		// Inserts the up-folder entry at index 0 of the list returned by getContainers, so it is
		// always the first row and counts as a container. It can be recognized by the id "backup".
		mContainers.add(0,backStep);
		mItems = d.getItems();
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mContainers.size()+mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		// Example: 2 server containers plus the up entry make 3 containers. With 4 items, getCount
		// is 7, and position 5 returns item 5 - 3 = 2.
		return pos < mContainers.size() ? mContainers.get(pos) : mItems.get(pos - mContainers.size());
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View oldView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (oldView == null) {
			viewHolder = new ViewHolder();
			oldView = inflater.inflate(R.layout.file_item, parent, false);
			viewHolder.itemIcon = (ImageView) oldView.findViewById(R.id.file_image);
			viewHolder.itemName = (TextView) oldView.findViewById(R.id.file_item_name);
			viewHolder.content_size = (TextView) oldView.findViewById(R.id.file_item_content_size);
			viewHolder.itemTime = (TextView) oldView.findViewById(R.id.file_item_time);
			viewHolder.right = (ImageView) oldView.findViewById(R.id.file_item_right);
			oldView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) oldView.getTag();
		}
		int mContainerSize = mContainers.size();
		viewHolder.content_size.setVisibility(View.GONE);
	    viewHolder.itemTime.setVisibility(View.GONE);
	    
	    if( pos < mContainerSize ){//Container
	    	
	    	viewHolder.right.setVisibility(View.VISIBLE);
	    	viewHolder.itemIcon.setImageResource(R.drawable.folder);
	    	viewHolder.itemName.setText(mContainers.get(pos).getTitle());
	    	
		} else {//Items
			
			// INVISIBLE hides the arrow but still reserves its space in the row.
			viewHolder.right.setVisibility(View.INVISIBLE);
			Item item = (Item)mDidlContent.getItems().get(pos-mContainerSize);
			viewHolder.itemName.setText(item.getTitle());
			
			Res res = item.getFirstResource();
			// If the item has no resource, the URL checks receive an empty string, and any
			// duration shown falls back to "00:00" in formatStringTime.
			String contentUrl = res == null ? "" : res.getValue();
			// Video is tested before audio, so an item that matches both checks gets the video
			// icon.
			if(item instanceof VideoItem || FileUtils.isVideo(contentUrl)) {
				viewHolder.itemIcon.setImageResource(R.drawable.class_video);
				String duration = res == null ? null : res.getDuration();
				duration = formatStringTime(duration);
				viewHolder.itemTime.setVisibility(View.VISIBLE);
	            viewHolder.itemTime.setText(duration);
			}else if(item instanceof MusicTrack || FileUtils.isAudio(contentUrl)) {
				viewHolder.itemIcon.setImageResource(R.drawable.class_music);
				String duration = res == null ? null : res.getDuration();
				duration = formatStringTime(duration);
				viewHolder.itemTime.setVisibility(View.VISIBLE);
	            viewHolder.itemTime.setText(duration);
			}else if(item instanceof ImageItem) {
				viewHolder.itemIcon.setImageResource(R.drawable.class_image);
			}else {
				viewHolder.itemIcon.setImageResource(R.drawable.file);
			}
		}
		
		return oldView;
	}
	
	//format the duration string
	//eg:00:16:41.282  -->  16:41
		public String formatStringTime(String timeString){
			// Returns "00:00" for null. Otherwise it cuts everything from the first '.' and then
			// drops one leading "0:" or "00:" hour field. Example: "0:03:05.120" becomes "0:03:05"
			// and then "03:05", while "1:02:03" keeps its hour and is returned unchanged.
			int i;
			String stringTime = timeString;
			if(stringTime == null )
				return "00:00";
			else {
				i = stringTime.indexOf(".");
				if( i != -1 ) {
					String temp1 = stringTime.substring(0, i);
					stringTime = temp1;
				}
				if(stringTime.startsWith("0:")){
					stringTime = stringTime.substring(2);
				}else if(stringTime.startsWith("00:")) {
					stringTime = stringTime.substring(3);
				}
				
				return stringTime;
			}
		}	
}
