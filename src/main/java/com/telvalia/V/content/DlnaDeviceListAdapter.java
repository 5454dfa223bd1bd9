/*
 * Shows a list of discovered UPnP remote devices, one row per device, using the shared file_item
 * row layout. Each row displays only the device's friendly name with a fixed server icon, and
 * hides the size and time fields that the layout also carries.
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

import java.util.ArrayList;

import org.fourthline.cling.model.meta.RemoteDevice;

public class DlnaDeviceListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference from the constructor, and getCount and getView read it directly, so row
	 * positions always index this list.
	 */
	private ArrayList<RemoteDevice> mDevices;
	private LayoutInflater inflater;
	
	private class ViewHolder {
		public TextView content_size;
		public ImageView itemIcon;
		public TextView itemName;
		public TextView itemTime;
	}
	
	public DlnaDeviceListAdapter(Context c, ArrayList<RemoteDevice> devices){
		mContext = c;
		mDevices = devices;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates the row and caches its child views only when the list has no recycled row to
		// reuse; otherwise the holder stored in the view's tag is reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_item, parent, false);
			viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.file_image);
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.file_item_name);
			viewHolder.content_size = (TextView) convertView.findViewById(R.id.file_item_content_size);
			viewHolder.itemTime = (TextView) convertView.findViewById(R.id.file_item_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		RemoteDevice device = mDevices.get(position);
		viewHolder.itemName.setText(device.getDetails().getFriendlyName());
		
		//set all default
	    viewHolder.content_size.setVisibility(View.GONE);
	    // Size and time are hidden on every bind, not only on inflation, so recycled rows never
	    // show them either.
	    viewHolder.itemTime.setVisibility(View.GONE);
			viewHolder.itemIcon.setImageResource(R.drawable.server);
	    
		return convertView;
	}

}
