package com.MelviRex.CallTimerProLib.contacts;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.MelviRex.concurrent.BackgroundExecutor;
import com.gary.NoTePases.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the contacts of phone numbers in list rows, looked up off the main thread and kept once
 * found. A view is tagged (under the cache's tag key) with the number it waits for, so a recycled
 * row does not get another number's contact.
 */
public class ContactCache {
    private final Map<String, ContactNumberLoader.Contact> contacts = new HashMap<String, ContactNumberLoader.Contact>();
    private final Handler handler;
    private final int tagKey;
    private final ContactNumberLoader loader;

    private ContactCache(Handler handler, int tagKey, ContactNumberLoader loader) {
        this.handler = handler;
        this.tagKey = tagKey;
        this.loader = loader;
    }

    public static ContactCache getInstance(Context context, Handler handler, int tagKey, ContactNumberLoader loader) {
        return new ContactCache(handler, tagKey, loader);
    }

    /** The number's contact photo (or the default one) into the image view. */
    public void loadPhoto(String number, final ImageView photoView) {
        load(number, photoView, new Target() {
            @Override
            public void show(ContactNumberLoader.Contact contact) {
                showPhoto(photoView, contact);
            }
        });
    }

    /** Name and photo of the number's contact into the row of a {@link ContactNumberLoader.ContactViewHolder}. */
    public void loadContact(String number, final View row) {
        load(number, row, new Target() {
            @Override
            public void show(ContactNumberLoader.Contact contact) {
                ContactNumberLoader.ContactViewHolder holder = (ContactNumberLoader.ContactViewHolder) row.getTag();
                holder.nameView.setText(contact.name);
                showPhoto(holder.photoView, contact);
            }
        });
    }

    private interface Target {
        void show(ContactNumberLoader.Contact contact);
    }

    private void showPhoto(ImageView view, ContactNumberLoader.Contact contact) {
        if (contact.photo != null) {
            view.setImageBitmap(contact.photo);
        } else {
            view.setImageResource(R.drawable.ic_contact_picture);
        }
    }

    private void load(final String number, final View view, final Target target) {
        view.setTag(tagKey, number);
        ContactNumberLoader.Contact known;
        synchronized (contacts) {
            known = contacts.get(number);
        }
        if (known != null) {
            target.show(known);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ContactNumberLoader.Contact contact = loader.load(number);
                synchronized (contacts) {
                    contacts.put(number, contact);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (number.equals(view.getTag(tagKey))) {
                            target.show(contact);
                        }
                    }
                });
            }
        });
    }
}
