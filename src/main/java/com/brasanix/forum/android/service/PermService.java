package com.brasanix.forum.android.service;

public interface PermService {

	/** 1 allowed, 0 denied; type "usergroup" (id -1) or "boards" (a board id). Reads only the kept copy. */
	int getPermNum(String type, String action, long id);

	String getGroupType();

	/** Fetches the signed-in user's permissions from the server and keeps them; false on failure. */
	boolean loadPerm();
}
