/*
 * Content provider that only answers queries, turning search text into suggestions from the phone
 * contacts. query matches display names that contain the text, sorts them by name and copies the
 * id, name and normalized number into a cursor with the suggestion columns. Consecutive rows whose
 * numbers compare equal are listed once, and delete, insert, update and getType do nothing.
 */
package com.MelviRex.CallTimerProLib;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;

public class SearchProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] argv1, String arg2, String[] selectionArgs,
                        String sortOrder) {
        String[] columns =
            {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
             SearchManager.SUGGEST_COLUMN_INTENT_DATA};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        ContentResolver cr = getContext().getContentResolver();
        // selectionArgs must hold at least one element. Its first element is changed in place, so
        // "ann" becomes "%ann%" and the LIKE below matches any name containing it.
        selectionArgs[0] = String.format("%%%s%%", selectionArgs[0]);
        String[] projection = new String[]{BaseColumns._ID, CommonDataKinds.Phone.DISPLAY_NAME,
                                           CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE};
        String selection = String.format("%s like ?", CommonDataKinds.Phone.DISPLAY_NAME);
        // Performing a query on the contacts content provider
        Cursor phones =
            cr.query(CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs,
                CommonDataKinds.Phone.DISPLAY_NAME);
        if (phones != null) {
            try {
                if (phones.moveToFirst()) {
                    // Only the last kept number is compared, so a duplicate is dropped only when
                    // the name sort puts it right after that same number.
                    String lastNumber = "";
                    do {
                        // Columns 0 to 2 follow the projection order: id, name, number.
                        String number = CallUtils.normalizeNumber(phones.getString(2));
                        if (!PhoneNumberUtils.compare(number, lastNumber)) {

                            Long id = Long.valueOf(phones.getLong(0));
                            String name = phones.getString(1);
                            // The phone row id fills both the _ID column and the intent data
                            // column.
                            matrixCursor.addRow(new Object[]{id, name, number, id});
                            lastNumber = number;
                        }

                    } while (phones.moveToNext());
                }
            } finally {
                phones.close();
            }
        }

        return matrixCursor;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }
}
