/*
 * Lets the user build a list of phone contacts and pass it on to FreeNumAlertsActivity. The
 * floating button opens the system phone picker, and onActivityResult reads the number, name and
 * thumbnail from the picked row, strips the number and adds a ContactModel to the adapter. An
 * adapter observer shows or hides the empty-list label whenever items are inserted or removed. The
 * list survives recreation under the "ins_f_num" bundle key, which is written in
 * onSaveInstanceState and read in onCreate. The same key carries the list to the next screen, and
 * an empty list shows a toast instead.
 */
package obvovio.calltimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import obvovio.calltimer.adapters.ContactsAdapter;
import obvovio.calltimer.models.ContactModel;

public class FreeNumbersActivity extends AppCompatActivity {

    /**
     * Label shown while the adapter holds no items; it is looked up in onCreate before the first
     * updateEmptyView call.
     */
    private TextView noContactsView;
    private ContactsAdapter adapter;
    /**
     * Only range insertions and removals are overridden, so a change reported through
     * notifyDataSetChanged leaves the label as it was.
     */
    private RecyclerView.AdapterDataObserver adapterObserver;

    /**
     * INVISIBLE rather than GONE keeps the label's layout space reserved while it is hidden.
     */
    private void updateEmptyView(){
        if(isListEmpty()){
            noContactsView.setVisibility(View.VISIBLE);
        }else
            noContactsView.setVisibility(View.INVISIBLE);
    }

    private boolean isListEmpty(){
        return (adapter.getItemCount() == 0)? true:false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the picker that the floating button starts.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){

                Uri result = data.getData();

                // A null projection returns every column of the single Phone row the picker
                // pointed to, so the three columns below are present.
                Cursor phones = getContentResolver().query(result, null, null, null, null);

                // Only the first row is read, because the picked URI names one phone entry.
                phones.moveToFirst();
                int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int picIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                String number = phones.getString(numberIndex);

                // Filtering before storing means, for example, "+1 (555) 010-9999" is saved as
                // "+15550109999".
                number = filterPhoneNumber(number);


                String senderName = phones.getString(nameIndex);
                String contactPic = phones.getString(picIndex);
                // The cursor is closed once the three values have been read out as Strings, before
                // the model is built.
                phones.close();

                ContactModel contactModel = new ContactModel(contactPic, senderName, number);

                adapter.addContact(contactModel);


            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_free_numbers);

        // Restores the list saved under the same key in onSaveInstanceState; a fresh start gets an
        // adapter with no contacts.
        if(savedInstanceState != null){
            ArrayList<ContactModel> rContacts = savedInstanceState.getParcelableArrayList("ins_f_num");

            adapter = new ContactsAdapter(getApplicationContext(), rContacts);

        }else{
            adapter = new ContactsAdapter(getApplicationContext());
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        noContactsView = (TextView) findViewById(R.id.free_numbers_no_contacts);

        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();
            }
        };

        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView.setAdapter(adapter);

        // Sets the label once for the initial or restored list, because the observer only reacts
        // to later changes.
        updateEmptyView();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking from Phone.CONTENT_URI returns a phone-number row rather than a whole
                // contact, which is why onActivityResult can read NUMBER directly.
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(pickContactIntent, 1);
            }
        });

        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<ContactModel> allContactsList = adapter.getContacts();

                // An empty list blocks navigation, so the next screen always receives at least one
                // contact.
                if(!allContactsList.isEmpty()){

                    Intent intent = new Intent(FreeNumbersActivity.this, FreeNumAlertsActivity.class);

                    intent.putParcelableArrayListExtra("ins_f_num", allContactsList);

                    startActivity(intent);
                }else
                    Toast.makeText(FreeNumbersActivity.this, R.string.free_num_select_one_number, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ArrayList<ContactModel> allContactsList = adapter.getContacts();
        // Uses the same key that onCreate reads back when the activity is recreated.
        outState.putParcelableArrayList("ins_f_num", allContactsList);
    }

    private String filterPhoneNumber(String number) {

        // Null or empty input yields an empty string, so the regex never runs on null.
        if(TextUtils.isEmpty(number)) return "";

        String filteredNumber;

        // Keeps only digits, '*', '#' and '+'; for example "*31# 555-12" becomes "*31#55512".
        filteredNumber = number.replaceAll("[^0-9\\*#\\+]", "");

        return filteredNumber;
    }
}
