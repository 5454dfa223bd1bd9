package com.telvalia.kx.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.utils.StringUtils;
import com.telvalia.kx.controller.wifi.Wifi;
import com.common.thread.ThreadPool;
import com.socks.library.KLog;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.RemoteDevice;

public class ActivitySearchKXDevice extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * 初始化，这时先判断是否已经选定了设备。
     */
    public static final int MSG_INIT = 1;

    /**
     * 搜索设备，同时启动一个超时时间定时器
     */
    public static final int MSG_SEARCH_DEVICE = 2;

    /**
     * 定时器到，这个时候不管搜索到多少个开心云影设备，都显示出来
     */
    public static final int MSG_SEARCH_TIMEOUT = 3;

    /**
     * 没有搜索到开心云影设备
     */
    public static final int MSG_SEARCH_RESULT_0 = 4;

    /**
     * 搜索到一个开心云影设备，这时直接连接，不需要对话框
     */
    public static final int MSG_SEARCH_RESULT_1 = 5;

    /**
     * 搜索到多个开心云影设备，这时，列表显示搜索结果，点击后，连接搜索的设备
     */
    public static final int MSG_SEARCH_RESULT_2 = 6;

    /**
     * 连接某个开心云影设备
     */
    public static final int MSG_CONNECT = 7;

    /**
     * 连接云影设备成功
     */
    public static final int MSG_CONNECT_OK = 8;

    /**
     * 连接云影设备失败
     */
    public static final int MSG_CONNECT_FAILED = 9;

    /**
     * 开始显示遥控界面
     */
    public static final int MSG_SHOW_REMOTE_ACTIVITY = 10;
    protected int mNumOpenNetworksKept;
    private AtomicBoolean isApConnected = new AtomicBoolean(false);
    private List<KXDevice> deviceList = new ArrayList<KXDevice>();
    private ProgressDialog searchProgressDialog = null;
    private LocalHandle mHandle = new LocalHandle(this);
    private ListView listViewDevice;
    private Button btnRefresh;
    private AndroidUpnpService upnpService;
    private WifiAdmin wifiAdmin;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection upnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            KLog.i("onServiceDisconnected");
            upnpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            KLog.i("onServiceConnected");
            upnpService = (AndroidUpnpService) service;
            searchUpnpDevice();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KLog.i("onCreate");

        setContentView(R.layout.activity_search_kx_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_title_search_kx_device);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnRefresh = (Button) findViewById(R.id.btn_search_kx_device_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandle.sendEmptyMessage(MSG_SEARCH_DEVICE);
            }
        });
        listViewDevice = (ListView) findViewById(R.id.lv_search_kx_device_list);
        listViewDevice.setOnItemClickListener(this);

        wifiAdmin = new WifiAdmin(getApplicationContext());

        Intent upnpServiceIntent = new Intent(this, DlnaServiceImp.class);
        bindService(upnpServiceIntent, upnpServiceConnection, Context.BIND_AUTO_CREATE);
        mNumOpenNetworksKept = Settings.Secure.getInt(getContentResolver(),
                "wifi_num_open_networks_kept", 10);


        registerReceiver(wifiStateChangeListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KLog.i("onDestroy");
        unregisterReceiver(wifiStateChangeListener);
        unbindService(upnpServiceConnection);
        upnpService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandle.sendEmptyMessage(MSG_INIT);
    }

    /**
     * 响应消息处理
     *
     * @param msg
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT:
                KXDevice kxDev = Controller.getInstance().getRemoteDevice();
                if (kxDev == null) {
                    mHandle.sendEmptyMessage(MSG_SEARCH_DEVICE);
                } else {
                    //弹出控制界面
                    mHandle.sendEmptyMessage(MSG_SHOW_REMOTE_ACTIVITY);
                }

                break;
            case MSG_SEARCH_DEVICE:
                KLog.i("弹出搜索对话框~");
                if (searchProgressDialog != null) {
                    searchProgressDialog.dismiss();
                }
                searchProgressDialog = new ProgressDialog(this);
                searchProgressDialog.setMessage(getString(R.string.dialog_message_searching_kx_device));
                searchProgressDialog.setCanceledOnTouchOutside(false);
                searchProgressDialog.show();

                searchUpnpDevice();

                mHandle.removeMessages(MSG_SEARCH_TIMEOUT);
                mHandle.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, 5 * 1000);
                break;
            case MSG_SEARCH_TIMEOUT:
                KLog.i("搜索时间到，开始展示结果~");
                if (!isDestroyed()) {
                    if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                        searchProgressDialog.dismiss();
                        searchProgressDialog = null;
                    }
                    updateKXDeviceList();
                }
                break;
            case MSG_SEARCH_RESULT_0:
                KLog.i("没有搜到开心云影设备~");
                listViewDevice.setAdapter(new KXDeviceListAdapter(this));
                break;
            case MSG_SEARCH_RESULT_1:
                KLog.i("搜到一个开心云影设备~");
                if (!isDestroyed()) {
                    connectKXDevice(deviceList.get(0));
                }

                break;
            case MSG_SEARCH_RESULT_2:
                KLog.i("搜到多个开心云影设备~");
                listViewDevice.setAdapter(new KXDeviceListAdapter(this));
                break;
            case MSG_CONNECT:
                KLog.i("MSG_CONNECT");
                final KXDevice connectDevice = Controller.getInstance().getRemoteDevice();
                if (connectDevice == null) {
                    mHandle.sendEmptyMessage(MSG_CONNECT_FAILED);
                } else if (connectDevice.isAp()) {
                    KLog.i("设备是热点");
                    //判断是否已经连接上云影设备了？？？
                    if (getCurrentConnectedSSid().equals(connectDevice.getDeviceName())) {
                        mHandle.sendEmptyMessage(MSG_CONNECT_OK);
                    } else {
                        connectKXAp(connectDevice.getScanResult());
                    }
                } else {
                    KLog.i("设备是LAN");
                    //检查设备是否在线，不在线，提示连接失败
                    new AsyncTask<Integer, Integer, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Integer... params) {
                            if (connectDevice.isOnline()) {
                                return true;
                            } else {
                                return false;
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                mHandle.sendEmptyMessage(MSG_CONNECT_OK);
                            } else {
                                mHandle.sendEmptyMessage(MSG_CONNECT_FAILED);
                            }
                        }
                    }.execute(0);
                }
                break;
            case MSG_CONNECT_OK:
                Toast.makeText(this, R.string.search_kx_state_connected_ok, Toast.LENGTH_SHORT).show();
                mHandle.sendEmptyMessage(MSG_SHOW_REMOTE_ACTIVITY);
                break;
            case MSG_CONNECT_FAILED:
                Toast.makeText(this, R.string.search_kx_state_connected_failed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SHOW_REMOTE_ACTIVITY:
                if (!isDestroyed()) {
                    Intent intent = new Intent(this, ActivityRemoteController.class);
                    startActivity(intent);
                    ActivitySearchKXDevice.this.finish();
                }
                break;
            default:
                break;
        }
    }

    private void connectKXAp(ScanResult scanResult) {
        if (scanResult != null) {
            String ssid = WifiConfigUtils.trimQuotes(scanResult.SSID);
            String key = "";
            //由SSID中"@"后的序号计算出热点密码（取8位，不足补0）
            int pos = ssid.lastIndexOf("@");
            if (pos > 0) {
                String strSN = ssid.substring(pos + 1);
                if (StringUtils.isNumber(strSN)) {
                    int num = Integer.parseInt(strSN);
                    int calSn = num * 47253949;
                    String hexStr = Integer.toString(calSn);

                    if (hexStr.length() < 8) {
                        while (hexStr.length() < 8) {
                            hexStr = "0" + hexStr;
                        }
                        key = hexStr;
                    } else {
                        int start = hexStr.length();
                        key = hexStr.substring(start - 8);
                    }
                }

                //连接AP
                ThreadPool.addTaskInPool(new ConnectAPTask(scanResult, key), 0);
            }
        }
    }

    private void updateKXDeviceList() {
        if (deviceList == null) {
            deviceList = new ArrayList<KXDevice>();
        } else {
            deviceList.clear();
        }

        //按路由器和热点，分别列出来
        updateUpnpKXDevice();
        updateApKXDevice();
        if (listViewDevice.getAdapter() != null) {
            ((BaseAdapter) listViewDevice.getAdapter()).notifyDataSetChanged();
        }

        //发消息到主线程，开始展示结果
        if (deviceList.size() == 0) {
            mHandle.sendEmptyMessage(MSG_SEARCH_RESULT_0);

        } else if (deviceList.size() == 1) {
            mHandle.sendEmptyMessage(MSG_SEARCH_RESULT_1);

        } else {
            mHandle.sendEmptyMessage(MSG_SEARCH_RESULT_2);
        }
    }

    /**
     * 更新通过UPnP在局域网内搜到的开心云影设备
     */
    private void updateUpnpKXDevice() {
        KLog.i("update upnp device~~~");
        if (upnpService != null) {
            Collection<RemoteDevice> devices = upnpService.getRegistry().getRemoteDevices();
            String deviceName;
            for (RemoteDevice device : devices) {
                deviceName = device.getDetails().getFriendlyName();
                if (device.getType().getType().equals("MediaRenderer")) {
                    if (deviceName.startsWith("KX@")) {
                        KXDevice kxDev = new KXDevice(deviceName);
                        kxDev.setAp(false);
                        URL url = device.getIdentity().getDescriptorURL();
                        KLog.i("IP:" + url.getHost());
                        kxDev.setIpAddr(url.getHost());
                        if (deviceList.contains(kxDev)) {
                            deviceList.remove(kxDev);
                        }
                        deviceList.add(kxDev);

                    }
                }
            }
        }
    }

    /**
     * 搜索热点模式的开心云影设备
     */
    private void updateApKXDevice() {
        wifiAdmin.startScan();
        List<ScanResult> scanResults = wifiAdmin.getWifiList();
        if (scanResults != null && scanResults.size() > 0) {
            for (ScanResult result : wifiAdmin.getWifiList()) {
                String deviceName = WifiConfigUtils.trimQuotes(result.SSID);
                if (deviceName.startsWith("KX@")) {
                    KXDevice kxDev = new KXDevice(deviceName);
                    kxDev.setAp(true);
                    kxDev.setScanResult(result);
                    kxDev.setIpAddr(System.getProperty("kx.hotspot.address", "192.168.10.1"));
                    if (!deviceList.contains(kxDev)) {
                        deviceList.add(kxDev);
                    }
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        connectKXDevice(deviceList.get(position));
    }

    /**
     * 连接设备
     *
     * @param kxDevice 开心云影设备
     */
    public void connectKXDevice(KXDevice kxDevice) {
        Controller.getInstance().setRemoteDevice(kxDevice);
        mHandle.sendEmptyMessage(MSG_CONNECT);
    }

    /**
     * 连接开心云影设备的热点
     */
    class ConnectAPTask extends AsyncTask<Integer, Integer, Boolean> {
        private ProgressDialog progressDialog;
        private ScanResult scanResult;
        private String password;

        public ConnectAPTask(ScanResult scanResult, String password) {
            KLog.i("连接到:" + WifiConfigUtils.trimQuotes(scanResult.SSID));
            this.scanResult = scanResult;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = getString(R.string.dialog_message_connect_to_ap) + WifiConfigUtils.trimQuotes(scanResult.SSID);
            progressDialog = new ProgressDialog(ActivitySearchKXDevice.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            KLog.i("++");
            int timeCount = 0;
            boolean addRet = false;
            //最多配置热点10秒
            addRet = Wifi.connectToNewNetwork(getApplicationContext(),
                    wifiAdmin.getWifiManager(), scanResult, password, mNumOpenNetworksKept);
            while (!addRet && timeCount < 10) {
                SystemClock.sleep(1000);
                KLog.i("配置热点计时 " + timeCount + "/" + 10);
                timeCount++;
                addRet = Wifi.connectToNewNetwork(getApplicationContext(),
                        wifiAdmin.getWifiManager(), scanResult, password, mNumOpenNetworksKept);
            }

            //如果成功，则循环判断是否成功，成功则直接跳转入遥控界面
            if (addRet) {
                addRet = false;
                if (isApConnected.get() && getCurrentConnectedSSid().equals(WifiConfigUtils.trimQuotes(scanResult.SSID))) {
                    addRet = true;
                }

                timeCount = 0;
                while (!addRet && timeCount < 30) {
                    SystemClock.sleep(1000);
                    KLog.i("连接热点计时 " + timeCount + "/" + 30);
                    timeCount++;
                    if (isApConnected.get() && getCurrentConnectedSSid().equals(WifiConfigUtils.trimQuotes(scanResult.SSID))) {
                        addRet = true;
                    } else {
                        addRet = false;
                    }
                }
            }

            return addRet;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result) {
                Toast.makeText(ActivitySearchKXDevice.this, "连接到" + WifiConfigUtils.trimQuotes(scanResult.SSID) + "成功！！", Toast.LENGTH_SHORT).show();
                mHandle.sendEmptyMessage(MSG_CONNECT_OK);
            } else {
                Toast.makeText(ActivitySearchKXDevice.this, "连接到" + WifiConfigUtils.trimQuotes(scanResult.SSID) + "超时，请手动连接！！", Toast.LENGTH_SHORT).show();
                mHandle.sendEmptyMessage(MSG_CONNECT_FAILED);
            }

        }
    }

    /**
     * 获得当前连接的wifi的ssid
     *
     * @return ssid或者空字符串（""）
     */
    private String getCurrentConnectedSSid() {
        if (wifiAdmin.isWifiConnected()) {
            return WifiConfigUtils.trimQuotes(wifiAdmin.getSSID());
        } else {
            return "";
        }
    }

    /**
     * 设备列表适配器
     */
    private class KXDeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater; // 视图容器


        public KXDeviceListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.search_kx_device_listitem, parent, false);
                holder.textViewName = (TextView) convertView.findViewById(R.id.tv_search_kx_device_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            KXDevice kxDevice = deviceList.get(position);
            holder.textViewName.setText(kxDevice.getDeviceName());

            return convertView;
        }

        class ViewHolder {
            TextView textViewName;
        }
    }

    /**
     * 静态handle
     */
    private static class LocalHandle extends Handler {

        private WeakReference<ActivitySearchKXDevice> ref;

        public LocalHandle(ActivitySearchKXDevice activitySearchKXDevice) {
            ref = new WeakReference<ActivitySearchKXDevice>(activitySearchKXDevice);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivitySearchKXDevice activitySearchKXDevice = ref.get();
            if (activitySearchKXDevice != null) {
                activitySearchKXDevice.handleMessage(msg);
            }
        }
    }

    private BroadcastReceiver wifiStateChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();

                    switch (state) {
                        case CONNECTED:
                            KLog.i("CONNECTED  " + wifiAdmin.getSSID());
                            isApConnected.set(true);
                        case CONNECTING:
                            KLog.i("CONNECTING");
                            break;
                        case DISCONNECTED:
                            KLog.i("DISCONNECTED");
                            break;
                        case DISCONNECTING:
                            KLog.i("DISCONNECTING");
                            break;
                        case SUSPENDED:
                            KLog.e("SUSPENDED");
                            break;
                        case UNKNOWN:
                            KLog.e("UNKNOWN");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    public void searchUpnpDevice() {
        if (upnpService != null) {
            upnpService.getRegistry().removeAllRemoteDevices();
            upnpService.getControlPoint().search();
        }
    }
}
