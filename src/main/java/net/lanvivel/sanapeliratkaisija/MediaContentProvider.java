/*
 * Read-only content provider that, for any URI with one path segment under its authority, opens
 * the file at the static mediaFilePath; insert, delete, update, query and getType do nothing and
 * return null or 0.
 */
package net.lanvivel.sanapeliratkaisija;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaContentProvider extends ContentProvider {

	public UriMatcher uriMatcher;
	/**
	 * Static and shared by every provider instance; other code must set it before a matching URI
	 * is opened, because the segment in the URI never chooses the file.
	 */
	public static String mediaFilePath;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		Log.v("MediaContentProvider", "getType()");
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.v("MediaContentProvider", "getCreate()");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "*" matches any single path segment, so ".../a.mp3" and ".../b" both map to code 1 and
		// to the same file.
		uriMatcher.addURI("net.lanvivel.sanapeliratkaisija.media", "*", 1);
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.v("MediaContentProvider", "Called with uri: '" + uri + "'."
				+ uri.getLastPathSegment());
		
		// A URI with no segment or with two segments, or one under another authority, gets no
		// match and fails here with FileNotFoundException.
		if(uriMatcher.match(uri) != 1) {
			Log.v("MediaContentProvider", "Unsupported uri: '" + uri + "'.");
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
		
		return ParcelFileDescriptor.open(new File(mediaFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.v("MediaContentProvider", "query()");
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.v("MediaContentProvider", "update()");
		return 0;
	}

}
