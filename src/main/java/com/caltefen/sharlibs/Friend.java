/*
 * Holds one friend's id, name, url and selection flag as strings, and writes them to a Parcel in
 * that order.
 */
package com.caltefen.sharlibs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend in the selected-friends list. selected is "true" for a friend already picked; the list
 * passes "" when it doesn't know.
 */
public class Friend implements Parcelable {

	private String m_id;
	private String m_name;
	private String m_url;
	private String m_selected;

	public Friend(String id, String name, String url, String selected) {
		m_id = id;
		m_name = name;
		m_url = url;
		m_selected = selected;
	}

	public String getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public String getUrl() {
		return m_url;
	}

	/**
	 * Boolean.parseBoolean is true only for "true", ignoring case, so "" or null read as not
	 * selected.
	 */
	public boolean isSelected() {
		return Boolean.parseBoolean(m_selected);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any code that reads a Friend back must read the four strings in this same order.
		dest.writeString(m_id);
		dest.writeString(m_name);
		dest.writeString(m_url);
		dest.writeString(m_selected);
	}
}
