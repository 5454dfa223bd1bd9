package com.telvalia.V;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "media" provider: keeps the rows inserted per table and answers a query with them; a
 * column the table lacks fails the query, as in SQLite.
 */
public class FakeMediaStore extends ContentProvider {
	private final Map<String, List<ContentValues>> tables = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(values);
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : tables.getOrDefault(uri.getPath(), new ArrayList<>())) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (!row.containsKey(projection[i])) {
					throw new IllegalArgumentException("no such column: " + projection[i]);
				}
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	/** Registers this provider as the phone's MediaStore, as Android's media provider is. */
	public static void install() {
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	/** One row of the table (a MediaStore content URI), with the columns the app reads. */
	public static void insert(Uri table, long id, String path, String title, String mime) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns._ID, id);
		v.put(MediaStore.MediaColumns.DATA, path);
		v.put(MediaStore.MediaColumns.TITLE, title);
		v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		v.put(MediaStore.MediaColumns.SIZE, 2048L);
		if (!table.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
			v.put(MediaStore.MediaColumns.DURATION, 61000L);
		}
		if (table.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
			v.put(MediaStore.Audio.AudioColumns.ARTIST, "Artist");
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
	}
}
