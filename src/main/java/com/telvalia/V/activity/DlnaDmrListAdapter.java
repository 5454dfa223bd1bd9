/*
 * Shows a list of UPnP remote devices in a ListView, one row per device, reusing the file_item row
 * layout with only the icon and friendly name visible. The adapter keeps the very list object its
 * owner passes in, so the owner edits that list and then calls notifyDataSetChanged to redraw.
 * getView recycles rows through a ViewHolder stored as the row view's tag.
 */
package com.telvalia.V.activity;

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

public class DlnaDmrListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * The list passed to the constructor, not a copy; getCount and getView read it directly, so
	 * changes show up after the owner calls notifyDataSetChanged.
	 */
	private ArrayList<RemoteDevice> mDevices;

	public DlnaDmrListAdapter(Context c, ArrayList<RemoteDevice> list) {
		mContext = c;
		mDevices = list;
		inflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mDevices.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no recycled row, so the row is inflated and its child
		// views are cached in a ViewHolder tag; otherwise the cached holder is reused and the
		// findViewById lookups are skipped.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_item, parent, false);

			viewHolder.itemIcon = (ImageView) convertView
					.findViewById(R.id.file_image);
			viewHolder.itemName = (TextView) convertView
					.findViewById(R.id.file_item_name);
			viewHolder.rightView = (ImageView) convertView
					.findViewById(R.id.file_item_right);
			viewHolder.content_size = (TextView) convertView
					.findViewById(R.id.file_item_content_size);
			viewHolder.itemTime = (TextView) convertView
					.findViewById(R.id.file_item_time);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RemoteDevice device = mDevices.get(position);
		viewHolder.itemName.setText(device.getDetails().getFriendlyName());
		viewHolder.itemIcon.setImageResource(R.drawable.server);

		// The row layout also serves file lists; a device row needs only its icon and name, so the
		// arrow, size and time views are hidden.
		viewHolder.rightView.setVisibility(View.GONE);
		viewHolder.content_size.setVisibility(View.GONE);
		viewHolder.itemTime.setVisibility(View.GONE);

		return convertView;
	}

	private class ViewHolder {
		public ImageView itemIcon;
		public TextView itemName;
		public ImageView rightView;
		public TextView content_size;
		public TextView itemTime;
	}

}
