// Stand-in for the device's contacts provider (authority com.android.contacts), backed by an
// in-memory SQLite database. It answers the queries the app makes: contacts/lookup/KEY and
// contacts/ID, data with the caller's own selection and args, data/postals and
// phone_lookup/NUMBER; and it takes inserts into contacts and data, as a contacts app adds them.
// Tests and the start runner register it with Robolectric.setupContentProvider.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, LOOKUP = 3, LOOKUP_ID = 4, DATA = 5,
            POSTALS = 6, PHONE_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", LOOKUP_ID);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/postals", POSTALS);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_uri TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, "
                        + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACT_ID:
                return db.query("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            case LOOKUP:
            case LOOKUP_ID:
                return db.query("contacts", projection, "lookup = ?", new String[]{uri.getPathSegments().get(2)}, null, null, sortOrder);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case POSTALS:
                String postal = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
                String[] args = selectionArgs == null ? new String[]{postal} : append(selectionArgs, postal);
                String where = selection == null ? "mimetype = ?" : "(" + selection + ") AND mimetype = ?";
                return db.query("data", projection, where, args, null, null, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(db, uri.getLastPathSegment(), projection);
            // Any other URI, the plain contacts table included, gives null here, while the
            // device's provider answers it.
            default:
                return null;
        }
    }

    /** The contacts with a phone row whose number matches, in the columns asked for. */
    private static Cursor phoneLookup(SQLiteDatabase db, String number, String[] projection) {
        Cursor phones = db.rawQuery("SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name, d.data1 AS number"
                + " FROM contacts c JOIN data d ON d.contact_id = c._id WHERE d.mimetype = ?",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        String[] columns = projection != null ? projection : phones.getColumnNames();
        MatrixCursor result = new MatrixCursor(columns);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(phones.getColumnIndexOrThrow("number")))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = phones.getString(phones.getColumnIndexOrThrow(columns[i]));
                }
                result.addRow(row);
            }
        }
        phones.close();
        return result;
    }

    private static String[] append(String[] args, String arg) {
        String[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = arg;
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        if (match != CONTACTS && match != DATA) {
            return null;
        }
        // Writes the values straight into contacts or data, with data rows tied by contact_id; the
        // device's provider refuses inserts into contacts and links data to raw contacts.
        long id = db.insert(match == CONTACTS ? "contacts" : "data", null, values);
        if (match == CONTACTS && !values.containsKey("lookup")) {
            // The provider makes a contact's lookup key, as the device's does.
            db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[]{"key" + id, id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, while the device's provider applies updates.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0 rows, unlike the device's provider.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI; the device's provider names the MIME type.
        return null;
    }
}
