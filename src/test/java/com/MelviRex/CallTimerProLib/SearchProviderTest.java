package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact suggestions of the free-number search: contacts whose name holds the typed text,
 * each number once, as the SearchView asks for them (res/xml/searchable.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

    @Test
    public void findsContactsByPartOfTheirName() {
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Anna Smith", "600111222");
        TestPhoneBook.add(2, "Anna Smith", "600-111-222");
        TestPhoneBook.add(3, "Joanne Lee", "600333444");
        TestPhoneBook.add(4, "Bob", "600555666");
        Robolectric.setupContentProvider(SearchProvider.class, "com.MelviRex.CallTimerProLib.SearchProvider");

        Uri uri = Uri.parse("content://com.MelviRex.CallTimerProLib.SearchProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/nn");
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[]{"nn"}, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Anna Smith", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("600111222", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertEquals("1", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        c.moveToNext();
        assertEquals("Joanne Lee", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }
}
