package com.MelviRex.CallTimerProLib.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Finds the contact that a phone number belongs to: its name and photo.
 */
public class ContactNumberLoader {

    /** The views of a row that show a contact. */
    public static class ContactViewHolder {
        public TextView nameView;
        public ImageView photoView;
    }

    /** A number's contact; name null when the number is no contact's, photo null without one. */
    static final class Contact {
        String name;
        Bitmap photo;
    }

    final Context context;

    public ContactNumberLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    Contact load(String number) {
        Contact contact = new Contact();
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI}, null, null, null);
        if (c == null) {
            return contact;
        }
        try {
            if (c.moveToFirst()) {
                contact.name = c.getString(0);
                String photo = c.getString(1);
                if (photo != null) {
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse(photo));
                    try {
                        contact.photo = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            // A photo that cannot be read leaves the default one.
        } finally {
            c.close();
        }
        return contact;
    }
}
