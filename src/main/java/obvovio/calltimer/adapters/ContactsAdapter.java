/*
 * Shows a list of contacts, each row with an avatar, a name and a phone number. A row is removed
 * when its action view is tapped. Contacts come in through addContact, which skips any whose phone
 * number matches one already listed, or through the list given to the second constructor. Each
 * avatar starts as a default person icon while a background AsyncTask reads the photo blob from
 * the contacts provider. The ImageView's tag holds the photo URI it was last bound to, so a result
 * that arrives after the view was reused for another contact is dropped. getContacts returns the
 * live list, so callers see every add and removal.
 */
package obvovio.calltimer.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;

import obvovio.calltimer.models.ContactModel;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    private Context context;

    /**
     * Owned by the adapter after the one-argument constructor; with the two-argument constructor
     * it is the caller's own list, which add and remove then change directly.
     */
    private ArrayList<ContactModel> contacts;
    private Drawable defaultAvatar;

    public ContactsAdapter(Context contexto) {
        this.context = contexto;
        contacts = new ArrayList<>();
        // Loaded once and shared by every row as both the placeholder and the fallback.
        defaultAvatar = ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_avatar_two_line_item, parent, false);
        return new ContactViewHolder(v);
    }

    /**
     * Add a Contact without duplicates
     *
     * @param contact Contact
     */
    public void addContact(ContactModel contact) {
        // Linear scan by exact text, so "555 1234" and "5551234" count as different numbers, while
        // a second "5551234" is ignored.
        for (ContactModel c : contacts) {
            //Contact is already in the list
            if (c.getPhoneNumber().contentEquals(contact.getPhoneNumber())) return;
        }
        // Appends at the end and notifies only that index, so existing rows are not rebound.
        int position = contacts.size();
        contacts.add(position, contact);
        notifyItemInserted(position);
    }

    public ContactsAdapter(Context context, ArrayList<ContactModel> contactModels) {
        this.context = context;
        this.contacts = contactModels;
        defaultAvatar = ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp);
    }

    private void removeContact(int position) {
        contacts.remove(position);
        notifyItemRemoved(position);
    }

    public ArrayList<ContactModel> getContacts() {
        return contacts;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final ContactModel c = contacts.get(position);

        String photoUri = c.getPhotoUri();
        // The tag is set even when the URI is null, so a task still running for this view's
        // previous contact sees a mismatch and discards its bitmap.
        holder.avatar.setTag(photoUri);
        if (photoUri != null) {
            // The default is shown right away so a reused view does not keep the previous
            // contact's photo while the new one loads.
            holder.avatar.setImageDrawable(defaultAvatar);
            new LoadContactPhotoTask(context, holder.avatar).execute(photoUri);
        } else {
            holder.avatar.setImageDrawable(defaultAvatar);
        }

        holder.primaryText.setText(c.getName());
        holder.secondaryText.setText(c.getPhoneNumber());

        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than at bind time because earlier
                // removals shift indexes; NO_POSITION means the row is already leaving, so the tap
                // is ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) removeContact(adapterPosition);
            }
        });
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView primaryText, secondaryText;
        public View actionView;

        public ContactViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.row_avatar);
            primaryText = (TextView) v.findViewById(R.id.row_primary_text);
            secondaryText = (TextView) v.findViewById(R.id.row_secondaty_text);
            actionView = v.findViewById(R.id.row_item);
        }
    }

    private class LoadContactPhotoTask extends AsyncTask<String, Integer, Bitmap> {
        Context context;
        ImageView avatarView;
        String requestedUri;

        private LoadContactPhotoTask(Context context, ImageView avatarView) {
            this.context = context;
            this.avatarView = avatarView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap photoBitmap = null;

            // Stored so onPostExecute can check whether the view is still bound to this URI.
            requestedUri = urls[0];
            Uri photoUri = Uri.parse(urls[0]);

            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Photo.PHOTO};
            // Only the PHOTO column is projected, which is why the blob is read from column 0.
            Cursor cursor = cr.query(photoUri, projection, null, null, null);
            // A null cursor yields a null bitmap, which makes onPostExecute show the default
            // avatar if the view still matches.
            if (cursor == null) return null;

            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } finally {
                // The cursor is closed even if reading or decoding throws.
                cursor.close();
            }
            return photoBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // Drops the result when the view's tag now holds a different URI or null, meaning it
            // was rebound while the query ran.
            if (!requestedUri.equals(avatarView.getTag())) return;
            if (photo != null) {
                avatarView.setImageBitmap(photo);
            } else {
                avatarView.setImageDrawable(defaultAvatar);
            }
        }
    }

}
