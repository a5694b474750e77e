package com.zalnovex.entity.finaldb;

import android.content.Context;

import com.zalnovex.common.DataBaseUtil;

/**
 * FinalDb table of browsed threads.
 */
public class HistoryTableEntity {

	private int id;
	private long tid;
	private String subject;
	private long timestamp;

	public static void save(Context context, HistoryTableEntity entity) {
		DataBaseUtil.getFinalDB(context).save(entity);
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
