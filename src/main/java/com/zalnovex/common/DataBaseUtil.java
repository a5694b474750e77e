/*
 * Opens the app's single FinalDb database by its fixed file name for the given context.
 */
package com.zalnovex.common;

import android.content.Context;

import net.tsz.afinal.FinalDb;

public class DataBaseUtil {

	private static final String DB_NAME = "forum.db";

	public static FinalDb getFinalDB(Context context) {
		return FinalDb.create(context, DB_NAME);
	}
}
