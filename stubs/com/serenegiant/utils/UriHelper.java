// Stand-in for the UVC camera library's uri helper: the file path behind a file: or content: uri.
package com.serenegiant.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UriHelper {
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getPath();
		if (!"content".equals(uri.getScheme())) return null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) return null;
			int column = cursor.getColumnIndex("_data");
			return column >= 0 ? cursor.getString(column) : null;
		} catch (IllegalArgumentException e) {
			// A provider without a _data column rejects the projection.
			return null;
		}
	}
}
