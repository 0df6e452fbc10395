/*
 * Loads Drawables from URLs through a file cache in the app's cache directory. It also sends POST
 * requests whose body is DES-encrypted with a key derived from the app key and then
 * Base64-encoded. One lazily created instance holds the most recent POST connection, which is
 * disconnected before the next request opens a new one. loadDrawable and postRequest are
 * independent and share only that instance.
 */
package net.talveto.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * 网络加载Drawable
 *
 */
public final class NetworkHelper {

	private static NetworkHelper instance;
	
	private HttpURLConnection connection;
	
	private NetworkHelper() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public final static synchronized NetworkHelper getInstance() {
		
		if (instance == null)
			instance = new NetworkHelper();
		
		return instance;
	}
	
	public final Drawable loadDrawable(Context context, String url) throws ClientProtocolException, IOException, IllegalStateException, Exception {
		Drawable drawable = null;
		StringBuffer cache = new StringBuffer();
		cache.append(context.getCacheDir().getAbsolutePath());
		cache.append("/");
		cache.append(url.replace(":", "_").replace("/", "_"));
		if(!FileUtils.exists(cache.toString())){
			// A failed download yields a null stream. saveStreamToFile then writes nothing, the
			// cache file stays missing, and the method returns null.
			InputStream inputStream = openUrlStream(url);
			FileUtils.saveStreamToFile(cache.toString(), inputStream);
			if(inputStream != null){
				inputStream.close();
			}
		}
		InputStream inputStream = FileUtils.openInputStream(cache.toString());//open
		if(inputStream != null){
			// The Drawable is always decoded from the cached file, even right after a download.
			drawable = Drawable.createFromStream(inputStream, "res");
			inputStream.close();
		}
		return drawable;
	}
	
	/**
	 * Errors are printed and give null. The connection object is not kept.
	 */
	private static InputStream openUrlStream(String src){
		URL url;
		InputStream inputStream = null;
		try {
			url = new URL(src);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			inputStream = urlConnection.getInputStream();
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return inputStream;
	}
	
	public final String postRequest(String params, String url, String appKey) {
		String _returns = null;
		try {
			// Only the latest connection is held, so the previous one is disconnected before the
			// field is replaced.
			if (connection != null)
				connection.disconnect();
			connection = (HttpURLConnection) new URL(url).openConnection();
			
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			connection.addRequestProperty("appkey", appKey);
			// Connecting and reading each time out after 10 seconds. The resulting IOException is
			// caught below, and the method returns null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
			// The body is params encrypted under abbreviateKey(appKey), in Base64 without line
			// breaks. If encrypt returns null, encodeBase64 yields "" and the body is empty.
			writer.write(Base64.encodeBase64(DesCipher.encrypt(params, DesCipher.abbreviateKey(appKey)), false));
			
			writer.close();
			
			int httpStatus = connection.getResponseCode();
			
			// Replies other than 200 are read from the error stream, which can be null.
			InputStream replyStream = httpStatus == 200 ? connection.getInputStream() : connection.getErrorStream();
			if (replyStream == null)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(replyStream));
			
			StringBuilder returnString = new StringBuilder();
			
			// readLine strips line breaks, so the reply is joined into one string. The loop ends
			// with _returns set to null.
			while ((_returns = reader.readLine()) != null) {
				returnString.append(_returns);
			}
			
			reader.close();
			
			byte[] reply = httpStatus == 200 ? DesCipher.decrypt(returnString.toString(), DesCipher.abbreviateKey(appKey)) : null;
			// Only a 200 reply whose body decrypts becomes the result, built with the default
			// charset. Any other status, or a failed decryption, returns null.
			_returns = reply != null ? new String(reply) : _returns;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _returns;
	}
}
