package com.telvalia.kx.controller;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalia.V.R;
import com.telvalia.V.event.EventBusSingleton;
import com.telvalia.V.event.EventEndEditPassword;
import com.telvalia.V.event.EventEndSelectSSID;
import com.telvalia.V.utils.Log;
import com.telvalia.kx.controller.wifi.Wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi setting page shown by ActivityKXWifiController: scans, offers the access points in
 * DialogFragmentSelectAp, asks the password of the chosen one in DialogFragmentEditPassword and
 * joins it. The dialogs answer on EventBusSingleton's bus, so the fragment is registered there
 * while it is resumed.
 */
public class FragmentKXWifiController extends Fragment implements View.OnClickListener {
    private static final int REQUEST_SELECT_AP = 1;
    private static final String TAG_DIALOG_SELECT_AP = "dialog_select_ap";
    private static final String TAG_DIALOG_EDIT_PASSWORD = "dialog_edit_password";

    private Log log = new Log(getClass());
    private WifiAdmin wifiAdmin;
    private int numOpenNetworksKept;

    /**
     * The access point chosen in DialogFragmentSelectAp, waiting for its password.
     */
    private ScanResult selectedAp = null;

    private TextView tvStatus;
    private Button btnSelectAp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kxwifi_controller, container, false);
        tvStatus = (TextView) view.findViewById(R.id.tv_kxwifi_controller_status);
        btnSelectAp = (Button) view.findViewById(R.id.btn_kxwifi_controller_select_ap);
        btnSelectAp.setOnClickListener(this);

        wifiAdmin = new WifiAdmin(getActivity());
        numOpenNetworksKept = Settings.Secure.getInt(getActivity().getContentResolver(),
                "wifi_num_open_networks_kept", 10);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusSingleton.getInstance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusSingleton.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_kxwifi_controller_select_ap) {
            showSelectApDialog();
        }
    }

    /**
     * Starts a scan and offers the latest scan results.
     */
    private void showSelectApDialog() {
        wifiAdmin.startScan();
        List<ScanResult> scanResults = wifiAdmin.getWifiList();
        ArrayList<ScanResult> listSSID = new ArrayList<ScanResult>();
        if (scanResults != null) {
            listSSID.addAll(scanResults);
        }
        log.info("access points: " + listSSID.size());
        DialogFragmentSelectAp.newInstance(getString(R.string.kxwifi_dialog_title_select_ap),
                listSSID, REQUEST_SELECT_AP).show(getFragmentManager(), TAG_DIALOG_SELECT_AP);
    }

    /**
     * An access point was chosen (ask its password) or a refresh was asked (scan again).
     */
    public void onEventMainThread(EventEndSelectSSID event) {
        if (event.getRequestCode() != REQUEST_SELECT_AP) {
            return;
        }
        if (event.getAction() == EventEndSelectSSID.ACTION_REFRESH) {
            showSelectApDialog();
        } else if (event.getAction() == EventEndSelectSSID.ACTION_OK) {
            selectedAp = event.getSSID();
            DialogFragmentEditPassword.newInstance(WifiConfigUtils.trimQuotes(selectedAp.SSID))
                    .show(getFragmentManager(), TAG_DIALOG_EDIT_PASSWORD);
        }
    }

    /**
     * The password of the chosen access point was entered: join it and show the outcome.
     */
    public void onEventMainThread(EventEndEditPassword event) {
        if (selectedAp == null) {
            return;
        }
        String ssid = WifiConfigUtils.trimQuotes(selectedAp.SSID);
        boolean ok = Wifi.connectToNewNetwork(getActivity().getApplicationContext(),
                wifiAdmin.getWifiManager(), selectedAp, event.getPassword(), numOpenNetworksKept);
        String status = getString(ok ? R.string.kxwifi_status_joining : R.string.kxwifi_status_failed, ssid);
        log.info(status);
        tvStatus.setText(status);
        Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
        selectedAp = null;
    }
}
