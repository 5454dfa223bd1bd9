/*
 * Shows the Wi-Fi scan results in a list dialog and reports what the user picks by posting an
 * event. newInstance packs the title, the request code and the scan list into the fragment
 * arguments, and onCreateDialog reads them back. The dialog's list and its click handler share one
 * list, so a tapped index maps straight to a ScanResult. Picking a row posts EventEndSelectSSID
 * with ACTION_OK, the neutral button posts ACTION_REFRESH, and cancel posts nothing. The request
 * code travels with every event so that receivers can tell which caller opened the dialog.
 */
package com.telvalia.kx.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvalia.V.R;
import com.telvalia.V.event.EventBusSingleton;
import com.telvalia.V.event.EventEndSelectSSID;
import com.telvalia.V.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentSelectAp extends DialogFragment {
    /**
     * Created in onCreate, which the fragment lifecycle runs before onCreateDialog, so the click
     * listeners below always find it set.
     */
    private Log log;

    /**
     * Arguments go into a Bundle rather than fields because the framework keeps a fragment's
     * arguments when it recreates it. The keys "title", "req" and "list" must match the ones read
     * in onCreateDialog.
     */
    public static DialogFragmentSelectAp newInstance(
            String title,
            ArrayList<ScanResult> listSSID,
            int requestCode) {
        DialogFragmentSelectAp frag = new DialogFragmentSelectAp();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("req", requestCode);
        args.putParcelableArrayList("list", listSSID);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new Log(getClass());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Both values are final because the anonymous click listeners capture them.
        final int requestCode = bundle.getInt("req");
        final ArrayList<ScanResult> ssidList = bundle.getParcelableArrayList("list");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(bundle.getString("title"));

        // The adapter and the click handler use the same list object, so row positions and list
        // indexes agree. An AlertDialog list closes the dialog after a row is tapped.
        builder.setAdapter(
                new ApListAdapter(ssidList),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log.info("req:" + requestCode + " which:" + which +
                                "  SSID:" + ssidList.get(which).SSID);

                        // For example, tapping the third row gives which = 2, and the event
                        // carries ssidList.get(2) with the raw SSID.
                        EventEndSelectSSID event = new EventEndSelectSSID(ssidList.get(which),
                                requestCode, EventEndSelectSSID.ACTION_OK);
                        EventBusSingleton.getInstance().getEventBus().post(event);
                    }
                });

        // 设置对话框的按钮事件
        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log.info("NegativeButton is clicked");
                        dialog.dismiss();
                    }
                });

        // Refresh closes this dialog and leaves it to the receiver to rescan and open a new one.
        builder.setNeutralButton(
                R.string.refresh,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log.info("NeutralButton is clicked");
                        // The refresh event carries a null ScanResult, so receivers must check
                        // the action before using the result.
                        dialog.dismiss();
                        EventEndSelectSSID event = new EventEndSelectSSID(null, requestCode,
                                EventEndSelectSSID.ACTION_REFRESH);
                        EventBusSingleton.getInstance().getEventBus().post(event);
                    }
                });

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Adapts the ScanResult list to rows that show only the SSID text.
     */
    class ApListAdapter extends BaseAdapter {
        private List<ScanResult> scanResults;
        private LayoutInflater inflater;

        public ApListAdapter(List<ScanResult> scanResults) {
            this.scanResults = scanResults;
            // Uses getActivity, so the adapter has to be built while the fragment is attached, as
            // it is inside onCreateDialog.
            this.inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the ScanResult, so code that needs the result has
            // to index the list itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A layout is inflated only when there is no recycled view. The holder kept in the tag
            // spares findViewById when a view is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_listview_ssid, parent, false);
                viewHolder.textViewSSID = (TextView) convertView.findViewById(R.id.tv_item_listview_ssid);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ScanResult scanResult = scanResults.get(position);
            // Only the displayed text goes through WifiConfigUtils.trimQuotes. The ScanResult
            // posted on a click keeps its SSID unchanged.
            viewHolder.textViewSSID.setText(WifiConfigUtils.trimQuotes(scanResult.SSID));
            return convertView;
        }

        private class ViewHolder {
            TextView textViewSSID;
        }
    }
}
