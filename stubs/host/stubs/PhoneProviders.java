/*
 * Stand-in for the phone's media and contacts providers, which Robolectric does not have: SQLite
 * tables (media's images, contacts' raw contacts and data rows), registered with Robolectric under
 * the real authorities by register(). Selections are run as given; a row id at the end of a URI
 * becomes a bound "_id = ?".
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import org.robolectric.Robolectric;

public class PhoneProviders extends ContentProvider {
	SQLiteDatabase db;

	/** Registers one provider for the media store and one for contacts. */
	public static void register() {
		Robolectric.setupContentProvider(PhoneProviders.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(PhoneProviders.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", ImageColumns.TITLE,
				ImageColumns.DISPLAY_NAME, ImageColumns.DESCRIPTION, ImageColumns.DATE_ADDED, ImageColumns.DATE_TAKEN,
				ImageColumns.DATE_MODIFIED, ImageColumns.MIME_TYPE, ImageColumns.ORIENTATION, ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.SIZE, ImageColumns.DATA) + ")");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ContactsContract.Data.RAW_CONTACT_ID + " INTEGER, "
				+ ContactsContract.Data.MIMETYPE + " TEXT, " + Photo.IS_SUPER_PRIMARY + " INTEGER, " + Photo.PHOTO + " BLOB)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ContactsContract.RawContacts.CONTACT_ID + " INTEGER)");
		return true;
	}

	/** images for the media store; for contacts, the URI's first segment: data or raw_contacts. */
	static String table(Uri uri) {
		return MediaStore.AUTHORITY.equals(uri.getAuthority()) ? "images" : uri.getPathSegments().get(0);
	}

	/** The selection, narrowed to the row id the URI ends with, if it ends with one. */
	static String where(Uri uri, String selection) {
		if (!uri.getLastPathSegment().matches("\\d+"))
			return selection;
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	static String[] args(Uri uri, String[] selectionArgs) {
		if (!uri.getLastPathSegment().matches("\\d+"))
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0)
			System.arraycopy(selectionArgs, 0, args, 0, n);
		args[n] = uri.getLastPathSegment();
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
