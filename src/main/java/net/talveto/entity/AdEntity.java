/*
 * Reads every field of an ad from one JSON object when the object is constructed, and every field
 * is optional. A missing string becomes "", a missing number 0 and a missing array an empty list.
 * Only the refresh countdown can change afterwards.
 */
package net.talveto.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告数据对象, built from the JSON object that the ad server replies with. A missing latitude or
 * longitude reads as NaN (no coordinates).
 */
public final class AdEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String       id;
	private int          displayType;
	private int          width;
	private int          height;
	private String       imageUrl;
	private List<String> textList;
	private double       latitude;
	private double       longitude;
	private int          actionType;
	private List<String> actionParams;
	private int          refreshCountdown;

	public AdEntity(JSONObject json) {
		this.id = json.optString("id");
		this.displayType = json.optInt("displayType");
		this.width = json.optInt("width");
		this.height = json.optInt("height");
		this.imageUrl = json.optString("imageUrl");
		this.textList = toList(json.optJSONArray("textList"));
		// NaN never equals itself, so callers must test these values with Double.isNaN. A default
		// of 0 would be wrong here, because 0 is a real coordinate.
		this.latitude = json.optDouble("latitude", Double.NaN);
		this.longitude = json.optDouble("longitude", Double.NaN);
		this.actionType = json.optInt("actionType");
		this.actionParams = toList(json.optJSONArray("actionParams"));
		// This is 0 when the field is absent. AdViewTest expects an ad without a countdown to be
		// refreshed after sixty seconds.
		this.refreshCountdown = json.optInt("refreshCountdown");
	}

	/**
	 * A null array, which optJSONArray gives for a missing or non-array value, yields an empty
	 * list and never null. Elements that are not strings are converted by optString, so 5 becomes
	 * "5".
	 */
	private static List<String> toList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	public final String getId() {
		return id;
	}

	public final int getDisplayType() {
		return displayType;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final List<String> getTextList() {
		return textList;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final int getActionType() {
		return actionType;
	}

	public final List<String> getActionParams() {
		return actionParams;
	}

	public final int getRefreshCountdown() {
		return refreshCountdown;
	}

	public final void setRefreshCountdown(int refreshCountdown) {
		this.refreshCountdown = refreshCountdown;
	}
}
