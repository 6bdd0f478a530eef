/*
 * Keeps one app-wide instance created at class load, and returns its list of selected GraphUsers
 * itself, so every caller adds to, removes from and sees the same collection.
 */
package com.caltefen.sharlibs;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds the Facebook friends selected for tagging, for the whole app.
 */
public class FriendsSaver {

	private static FriendsSaver s_friendsSaver = new FriendsSaver();

	private Collection<GraphUser> m_selectedUsers = new ArrayList<GraphUser>();

	public static FriendsSaver getFriendsSaver() {
		return s_friendsSaver;
	}

	public Collection<GraphUser> getSelectedUsers() {
		return m_selectedUsers;
	}
}
