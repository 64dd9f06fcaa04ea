package com.brasanix.forum.android.model;

import java.io.Serializable;

/**
 * Common part of the answers: an error code when the server refused, and on the first model of a
 * list the paging figures (hasNext: 1 more pages, 0 none, -1 a saved copy, see lastUpdate).
 */
public class BaseModel implements Serializable {

	/**
	 * These models are Serializable. Renaming or removing a field drops its value from copies
	 * serialized before the change.
	 */
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private int totalNum;
	/**
	 * An unset hasNext is 0, so a model the server left unfilled reads as having no more pages.
	 */
	private int hasNext;
	private long lastUpdate;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getHasNext() {
		return hasNext;
	}

	public void setHasNext(int hasNext) {
		this.hasNext = hasNext;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
