/*
 * Reads device identifiers, the manufacturer, the SDK level and the display size from Android
 * system services and the Build constants. Each getter catches any exception, prints it and
 * returns its starting value, so callers never see an error. For the strings this is "", and for
 * the screen it is a ScreenSize as constructed. getDeviceId falls back to getMacAddress when the
 * telephony id is judged empty.
 */
package net.talveto.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.talveto.entity.ScreenSize;

/**
 * 设备信息获取
 *
 */
public final class DeviceInfo {

	public static String getDeviceId(Context context){
		
		String deviceId = "";
		try{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// An exception here, such as a missing permission or service, leaves deviceId at its
			// starting value before the fallback check.
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		deviceId = StringHelper.isEmpty(deviceId)?getMacAddress(context):deviceId;
		return deviceId;
	}
	
	
	
	public static String getManufacturer(){
		
		String manufacturer = "";
		try{
			manufacturer = StringHelper.isEmpty(manufacturer)?android.os.Build.MANUFACTURER:manufacturer;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return manufacturer;
	}
	
	public static String getMacAddress(Context context){
		
		String macAddress = "";
		try{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A null WifiManager or connection info raises a NullPointerException. It is caught
			// below, so "" is returned.
			macAddress = wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return macAddress;
	}
	
	public static String getBssid(Context context) {
		
		String bssid = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			bssid = wifiManager.getConnectionInfo().getBSSID();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return bssid;
	}
	
	public static String getSdkVersion() {
		
		String version = "";
		try {
			// Build.VERSION.SDK holds the API level as a string.
			version = android.os.Build.VERSION.SDK;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return version;
	}

	public static ScreenSize getScreenMetrics(Context context) {
		
		ScreenSize screen = new ScreenSize();
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			
			// getMetrics fills metrics in place. Width and height are copied only after it
			// succeeds, so any failure leaves screen untouched.
			wm.getDefaultDisplay().getMetrics(metrics);
			
			screen.setWidth(metrics.widthPixels);
			screen.setHeight(metrics.heightPixels);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return screen;
	}
}
