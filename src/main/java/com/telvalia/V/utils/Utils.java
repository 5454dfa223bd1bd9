/*
 * Static helpers that do not depend on one another: a shared toast, an image-extension check,
 * local address lookups by network interface or by Wi-Fi connection, URL host extraction, mapping
 * a request path to a local file through ContentTree, and reading the app's version name and
 * debuggable flag. getLocalIpAddressLast builds on getLocalWifiAddress, which builds on intToIp.
 */
package com.telvalia.V.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.widget.Toast;

import com.telvalia.V.dlna.dms.ContentNode;
import com.telvalia.V.dlna.dms.ContentTree;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

public class Utils {

	private static Toast mToast = null;

	/**
	 * One shared Toast, so quick repeated calls replace the text instead of queueing. It keeps the
	 * context from the first call.
	 */
	public static void showToast(Context context,String text) {
		if (null == mToast)
			mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		mToast.setText(text);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	public static boolean isImageFile(String path) {
		// With no dot, lastIndexOf gives -1 and inx becomes 0, so the whole path is compared. For
		// example "a/b.PNG" gives "PNG" and true, and a bare "jpg" is also true. A null path
		// throws NullPointerException.
		int inx = path.lastIndexOf(".") + 1;
		String comStr = path.substring(inx, path.length());

		if (comStr.equalsIgnoreCase("jpg") || comStr.equalsIgnoreCase("jpeg")
				|| comStr.equalsIgnoreCase("gif")
				|| comStr.equalsIgnoreCase("png")
				|| comStr.equalsIgnoreCase("bmp")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first address that is neither loopback nor link-local, or null.
	 */
	public static InetAddress getLocalInetAddress() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Depending on the order the interfaces are listed in, the result may be an
					// IPv4 or an IPv6 address.
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
			android.util.Log.e("WifiPreference IpAddress", ex.toString());
		}

		return null;
	}

    public static String getLocalWifiAddress(Context context)
    {
        String ipString = null;

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if(null != wifiInfo){
                ipString = intToIp(wifiInfo.getIpAddress());
        }
        return ipString;
    }

    public static String getLocalIpAddressLast(Context context) {
        // The default is used when there is no Wi-Fi info or no dot, so the result is always at
        // least three characters.
        String sAddrLast = "000";
        String ipAddress = getLocalWifiAddress(context);
        if (null != ipAddress) {
            int k = ipAddress.lastIndexOf(".");
            if (-1 != k) {
                sAddrLast = ipAddress.substring(k + 1);
            }
        }
        while (sAddrLast.length() < 3) {
            sAddrLast = "0" + sAddrLast;
        }

        return sAddrLast;
    }

    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) +"." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    public static String getHostFormURL(String sURL){
        String sHost = null;

        try {
            // A malformed URL is printed and yields null.
            URL url = new URL(sURL);
            sHost = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return sHost;
    }

    public static String mapUriToLocalPath(String anUri) {

        String sLocalPath = null;

        // replaceFirst removes the first "/" wherever it is, normally the leading one, so "/12"
        // becomes id "12".
        String tUri = anUri.replaceFirst("/", "");
        // The one-argument URLDecoder.decode uses the platform default charset.
        String resId = URLDecoder.decode(tUri);
        if (ContentTree.hasNode(resId)) {
            ContentNode node = ContentTree.getNode(resId);
            // Only item nodes map to a file; a missing id or a non-item node returns null.
            if (true == node.isItem()) {
                sLocalPath = node.getFullPath();
            }
        }

        return sLocalPath;
    }

    public static String getAppVersionName(Context context) {
        // Stays "" if the lookup throws or versionName is null or empty.
        String strAppVersionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            String strValue = packageInfo.versionName;
            if (strValue != null && strValue.length() > 0) {
                strAppVersionName = strValue;
            }
        } catch (Exception e) {
        }
        return strAppVersionName;
    }

    public static boolean isDebugMode(Context context) {
        // Starts as true, so any failure in the lookup reports debug mode.
        boolean debug = true;
        PackageManager pm = context.getPackageManager();
        try {
            debug = ((pm.getApplicationInfo(context.getPackageName(),
                    0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
        }
        return debug;
    }
}
