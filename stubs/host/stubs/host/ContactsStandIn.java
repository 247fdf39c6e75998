// Stand-in for the phone's contacts (the ContactsContract provider), for tests and the start only:
// the contacts added here answer a query on their contact URI with the columns asked for.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
    final List<String[]> contacts = new ArrayList<>();

    /** Registers the provider under the contacts authority. */
    public static ContactsStandIn install() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; returns its content URI, as the contact picker hands it back. */
    public Uri add(String displayName, String normalizedNumber) {
        contacts.add(new String[]{displayName, normalizedNumber});
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > contacts.size()) return cursor;
        String[] c = contacts.get(id - 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case ContactsContract.Contacts._ID: row[i] = id; break;
                case ContactsContract.Contacts.DISPLAY_NAME: row[i] = c[0]; break;
                case ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER: row[i] = c[1]; break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return ContactsContract.Contacts.CONTENT_ITEM_TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
