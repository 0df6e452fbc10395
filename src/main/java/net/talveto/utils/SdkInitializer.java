/*
 * init reads the server address and builds the device part of the request body once. The getters
 * only hand back those saved strings, which stay null until init has run.
 */
package net.talveto.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.talveto.R;
import net.talveto.entity.ScreenSize;

/**
 * Keeps what every ad request needs: the ad server's address (the string resource
 * ad_server_url), the client type and the device's values, as name=value pairs.
 */
public final class SdkInitializer {

	private static String serverUrl;
	private static String deviceParams;

	public static void init(Context context, int clientType) {
		serverUrl = context.getString(R.string.ad_server_url);
		ScreenSize screen = DeviceInfo.getScreenMetrics(context);
		// Text values are URL-encoded and the two numbers are not, which gives for example
		// ...&width=720&height=1280 at the end.
		deviceParams = "clienttype=" + clientType
				+ "&deviceid=" + encode(DeviceInfo.getDeviceId(context))
				+ "&manufacturer=" + encode(DeviceInfo.getManufacturer())
				+ "&mac=" + encode(DeviceInfo.getMacAddress(context))
				+ "&bssid=" + encode(DeviceInfo.getBssid(context))
				+ "&sdkversion=" + encode(DeviceInfo.getSdkVersion())
				+ "&width=" + screen.getWidth()
				+ "&height=" + screen.getHeight();
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static String getDeviceParams() {
		return deviceParams;
	}

	/**
	 * URL-encodes a value for a name=value pair; null gives "".
	 */
	public static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch exists only to satisfy the
			// checked exception.
			return "";
		}
	}
}
