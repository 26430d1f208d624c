package obvovio.calltimer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import obvovio.calltimer.adapters.ContactsAdapter;
import obvovio.calltimer.models.ContactModel;

/**
 * The free numbers: the saved ones ("sp_fr_num_list") plus the contacts picked in
 * FreeNumbersActivity (extra "ins_f_num"), without duplicates. Save stores the list and goes back to
 * the free-numbers tab of the main screen ("main_cust_pos" 1).
 */
public class FreeNumAlertsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_num_alerts);

        final SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
        String data = prefs.getString("sp_fr_num_list", null);
        ArrayList<ContactModel> contacts = data == null ? new ArrayList<ContactModel>()
                : new Gson().<ArrayList<ContactModel>>fromJson(data, new TypeToken<ArrayList<ContactModel>>() {
        }.getType());
        final ContactsAdapter adapter = new ContactsAdapter(getApplicationContext(), contacts);
        ArrayList<ContactModel> picked = getIntent().getParcelableArrayListExtra("ins_f_num");
        if (picked != null) {
            for (ContactModel contact : picked) {
                adapter.addContact(contact);
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.free_num_alerts_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putString("sp_fr_num_list", new Gson().toJson(adapter.getContacts())).apply();
                Intent intent = new Intent(FreeNumAlertsActivity.this, MainActivity.class);
                intent.putExtra("main_cust_pos", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
