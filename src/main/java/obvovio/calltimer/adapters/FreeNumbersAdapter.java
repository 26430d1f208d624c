/*
 * Shows the saved list of free phone numbers, read from SharedPreferences as Gson JSON when the
 * adapter is built. Tapping a row's action view places a call to its number. A long press opens a
 * popup whose delete item removes the row and then saves the remaining list in a background task.
 * Avatars load from the contacts provider in an AsyncTask, and each ImageView is tagged with the
 * task that last targeted it so only that task's result is applied. Nothing in this adapter adds
 * numbers; the list changes only through deletion.
 */
package obvovio.calltimer.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import obvovio.calltimer.models.ContactModel;

public class FreeNumbersAdapter extends RecyclerView.Adapter<FreeNumbersAdapter.FreeNumberViewHolder> {

    private Context context;
    private ArrayList<ContactModel> contacts;
    private Drawable defaultAvatar;

    public FreeNumbersAdapter(Context contexto) {
        this.context = contexto;
        // Reads and parses the stored JSON on the calling thread while the adapter is being built.
        contacts = loadContacts();
        defaultAvatar = ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    private void saveContacts() {
        // The save runs off the main thread. It serializes a copy of the list as it was at this
        // call.
        new SaveFreeNumbersTask(context, new ArrayList<ContactModel>(contacts)).execute();
    }

    @Override
    public FreeNumberViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_free_num, parent, false);
        return new FreeNumberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FreeNumberViewHolder holder, int position) {
        final ContactModel c = contacts.get(position);
        // Captured at bind for the long-press menu; removeContact rebinds the later rows so this
        // value is refreshed after each delete.
        final int adapterPosition = holder.getAdapterPosition();

        String photoUri = c.getPhotoUri();
        if (photoUri != null) {
            LoadPhotoTask task = new LoadPhotoTask(context, holder.avatar);
            // The task itself is the tag, so onPostExecute can check by identity whether it is
            // still the latest load for this view.
            holder.avatar.setTag(task);
            task.execute(photoUri);
        } else {
            // Clearing the tag makes any earlier task for this view discard its bitmap, so a
            // contact with no photo does not pick up the previous contact's picture.
            holder.avatar.setTag(null);
            holder.avatar.setImageDrawable(defaultAvatar);
        }

        holder.primaryText.setText(c.getName());
        holder.secondaryText.setText(c.getPhoneNumber());

        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("tel:" + c.getPhoneNumber());
                // ACTION_CALL places the call directly instead of opening the dialer, and it needs
                // the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                context.startActivity(intent);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Once the option is selected the item must be deleted.
                // removeContact() deletes it from the data set.
                showContactMenu(holder.itemView, adapterPosition);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    private void showContactMenu(View v, final int position) {
        PopupMenu popup
                = new PopupMenu(context, v);

        popup.getMenuInflater().inflate(R.menu.menu_drop_free_num, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.delete:
                        // The row is removed before saving, so the copy taken by saveContacts no
                        // longer holds the deleted contact.
                        removeContact(position);
                        saveContacts(); //Save after deleting
                        break;
                }
                // Every selection is reported as handled, including ids the switch does not match.
                return true;
            }
        });
        popup.show();
    }

    private void removeContact(int position) {
        contacts.remove(position);
        notifyItemRemoved(position);
        // Rebinds from the removed index onward so each later row captures its shifted position;
        // e.g. deleting index 1 of 5 leaves 4, and the old rows 2 to 4 become 1 to 3.
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Load Contacts data
     *
     * @return List of ContactsModel
     */
    private ArrayList<ContactModel> loadContacts() {
        ArrayList<ContactModel> resultList;
        // The preference file name and key must match the ones SaveFreeNumbersTask writes, or
        // saved deletions would not be read back.
        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String data = prefs.getString("sp_fr_num_list", null);
        if (data != null) {
            Gson gson = new Gson();
            // The TypeToken carries the generic element type that erasure would otherwise lose, so
            // Gson builds ContactModel objects instead of maps.
            Type arrayListType = new TypeToken<ArrayList<ContactModel>>() {
            }.getType();
            resultList = gson.fromJson(data, arrayListType);
        } else {
            // With nothing saved yet, the adapter starts with an empty list.
            resultList = new ArrayList<ContactModel>();
        }
        return resultList;
    }

    private class LoadPhotoTask extends AsyncTask<String, Integer, Bitmap> {
        Context context;
        ImageView avatarView;

        /**
         * Load Photo avatar to imageview
         *
         * @param context    Context
         * @param avatarView ImageView
         */
        private LoadPhotoTask(Context context, ImageView avatarView) {
            this.context = context;
            this.avatarView = avatarView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap photoBitmap = null;

            Uri photoUri = Uri.parse(urls[0]);

            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Photo.PHOTO};
            Cursor cursor = cr.query(photoUri, projection, null, null, null);
            if (cursor == null) return null;

            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } finally {
                cursor.close();
            }
            return photoBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // Skips the result if the view has since been given a newer task or a null tag.
            if (avatarView.getTag() != this) return;
            if (photo != null) {
                avatarView.setImageBitmap(photo);
            } else {
                avatarView.setImageDrawable(defaultAvatar);
            }
        }
    }

    private class SaveFreeNumbersTask extends AsyncTask<Void, Void, Void> {

        /**
         * This is a copy of the adapter's list, so later removals do not change it.
         */
        private ArrayList<ContactModel> contacts;
        /**
         * Fetched in the constructor, on the thread that creates the task, before the background
         * work starts.
         */
        private SharedPreferences prefs;

        public SaveFreeNumbersTask(Context context, ArrayList<ContactModel> contacts) {
            super();
            this.contacts = contacts;
            this.prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Gson gson = new Gson();
            String jsonContacts = gson.toJson(contacts);
            // With execute(), AsyncTasks run one at a time, so quick successive deletes are saved
            // in order and the last copy wins; apply() queues the disk write without blocking.
            prefs.edit().putString("sp_fr_num_list", jsonContacts).apply();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    public class FreeNumberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView primaryText, secondaryText;
        View actionView;

        public FreeNumberViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.item_avatar);
            primaryText = (TextView) itemView.findViewById(R.id.item_primary_text);
            secondaryText = (TextView) itemView.findViewById(R.id.item_secondary_text);
            actionView = itemView.findViewById(R.id.item_action);
        }
    }

}
