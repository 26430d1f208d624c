package com.MelviRex.CallTimerProLib.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Finds the contact of a phone number: its name (the number itself when no contact has it) and
 * its photo.
 */
public class ContactResolver {

	private final Context context;

	public ContactResolver(Context context) {
		this.context = context;
	}

	public ContactInfo resolve(String number) {
		if (number != null && number.length() > 0) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
						null, null, null);
				if (cursor != null && cursor.moveToFirst())
					return new ContactInfo(context, cursor.getString(1), cursor.getLong(0));
			} catch (SecurityException e) {
				// Without READ_CONTACTS the number stands for the contact.
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return new ContactInfo(context, number, -1);
	}

	public static final class ContactInfo {
		public final String name;
		private final Context context;
		private final long contactId;

		ContactInfo(Context context, String name, long contactId) {
			this.context = context;
			this.name = name;
			this.contactId = contactId;
		}

		/** The contact's photo, or the given default when it has none. */
		public Bitmap getPhoto(Bitmap defaultPhoto) {
			if (contactId < 0)
				return defaultPhoto;
			final InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
			if (in == null)
				return defaultPhoto;
			final Bitmap photo = BitmapFactory.decodeStream(in);
			return photo != null ? photo : defaultPhoto;
		}
	}
}
