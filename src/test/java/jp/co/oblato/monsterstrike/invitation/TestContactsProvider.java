/*
 * Serves tests a fixed in-memory set of contact Data rows. Each query builds a new MatrixCursor
 * with only the rows whose mimetype equals the first selection argument. The insert, update and
 * delete calls change nothing, and getType returns null.
 */
package jp.co.oblato.monsterstrike.invitation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

/** The test's address book: rows of the Data table, filtered by the queried mimetype. */
public class TestContactsProvider extends ContentProvider {
	/**
	 * Each row lists name, address or number, and mimetype, in the cursor's column order. The two
	 * extra email rows cover a null name and an empty address.
	 */
	private static final String[][] ROWS = {
		{"Alice", "alice@example.com", Email.CONTENT_ITEM_TYPE},
		{null, "nameless@example.com", Email.CONTENT_ITEM_TYPE},
		{"Empty", "", Email.CONTENT_ITEM_TYPE},
		{"Bob", "0900123456", Phone.CONTENT_ITEM_TYPE},
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Phone.NUMBER and Email.ADDRESS both name the data1 column, so email addresses also come
		// back under this column.
		MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER, Data.MIMETYPE});
		for (String[] row : ROWS) {
			// selectionArgs must hold at least one element, or this line throws. The uri,
			// projection, selection and sortOrder arguments are ignored.
			if (row[2].equals(selectionArgs[0])) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
