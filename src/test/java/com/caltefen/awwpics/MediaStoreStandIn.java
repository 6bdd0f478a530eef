/*
 * Keeps media rows in a list whose positions are their ids, counted from 1: insert and call append
 * a row, query and openFile read one back by the id at the end of its uri. Nothing changes or
 * removes a row, since update and delete do nothing and report 0, so an id stays valid for the
 * whole run.
 */
package com.caltefen.awwpics;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: the phone's media store (authority "media") as an app that targets SDK 17
 * sees it. Rows keep what is inserted, _data too; a row's uri gives its columns and its file
 * back; a scan (MediaStore.scanFile, which starting a camera with a file uri makes) adds a row
 * for the file. Robolectric's own media provider refuses _data and answers no scan.
 * Harness.setUp registers it.
 */
public class MediaStoreStandIn extends ContentProvider {

	/**
	 * Index i holds the row whose id is i + 1.
	 */
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A copy, so the caller changing its values later leaves the row as it was.
		rows.add(new ContentValues(values));
		// The id is the new size: the first insert returns id 1, the third id 3.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(projection);
		// Id n reads index n - 1, so a uri ending in /2 gives the second row inserted.
		ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++)
			values[i] = row.get(projection[i]);
		c.addRow(values);
		return c;
	}

	/** A scan of the file arg: a row for it, whose uri the result carries. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// method is not checked: any call is answered as a scan of the file named by arg.
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), row));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file opened is the row's _data path, in the requested mode.
		File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
