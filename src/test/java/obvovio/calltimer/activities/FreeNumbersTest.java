package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import obvovio.calltimer.PaidEdition;
import obvovio.calltimer.TestContacts;
import obvovio.calltimer.TestSupport;
import obvovio.calltimer.fragments.FreeNumbersFragment;
import obvovio.calltimer.models.ContactModel;

@RunWith(RobolectricTestRunner.class)
public class FreeNumbersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void paidEdition() throws Exception {
        PaidEdition.set(true);
    }

    @After
    public void freeEdition() throws Exception {
        PaidEdition.set(false);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    private void pick(FreeNumbersActivity activity, String name, String number) {
        activity.findViewById(R.id.fab).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        TestContacts.ROW.put("display_name", name);
        TestContacts.ROW.put("data1", number);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
    }

    @Test
    public void pickedContactsBecomeFreeNumbers() {
        TestContacts.install();
        TestContacts.ROW.put("photo_thumb_uri", null);
        FreeNumbersActivity activity = Robolectric.setupActivity(FreeNumbersActivity.class);
        // Nothing picked: next is refused.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(app.getString(R.string.free_num_select_one_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A cancelled pick adds nothing; letters in a number are dropped.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        pick(activity, "Ana", "+1 (555) 123-4567");
        pick(activity, "Bob", "55-CALL-12");

        activity.findViewById(R.id.next_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        FreeNumAlertsActivity alerts = Robolectric.buildActivity(FreeNumAlertsActivity.class, next).setup().get();
        alerts.findViewById(R.id.free_num_alerts_save).performClick();
        Intent main = shadowOf(alerts).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("main_cust_pos", 0));
        ContactModel[] saved = new Gson().fromJson(prefs().getString("sp_fr_num_list", null), ContactModel[].class);
        assertEquals(Arrays.asList("+15551234567", "5512"),
                Arrays.asList(saved[0].getPhoneNumber(), saved[1].getPhoneNumber()));
    }

    @Test
    public void freeNumbersAreListedCalledAndDeleted() {
        prefs().edit().putString("sp_fr_num_list",
                new Gson().toJson(new ContactModel[]{new ContactModel(null, "Ana", "5551234567")})).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        FreeNumbersFragment fragment = FreeNumbersFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        RecyclerView list = view.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ana", ((TextView) row.findViewById(R.id.item_primary_text)).getText().toString());

        row.findViewById(R.id.item_action).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234567", call.getDataString());

        view.findViewById(R.id.add_free_num_button).performClick();
        assertEquals(FreeNumbersActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_free_numbers_alerts, 0);
        assertEquals(FreeNumAlertsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        row.performLongClick();
        ListView menu = TestSupport.findList(shadowOf(app).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("[]", prefs().getString("sp_fr_num_list", null));
        assertEquals(View.VISIBLE, view.findViewById(R.id.free_numbers_no_contacts).getVisibility());
    }
}
