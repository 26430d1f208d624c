package obvovio.calltimer.hangup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;

import obvovio.calltimer.TestContacts;

@RunWith(RobolectricTestRunner.class)
public class HangUpDialogControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFinishedCallAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putBoolean("sp_hang_up_dialog_2", true).putString("sp_cou_iso", "mx").commit();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        TestContacts.install();
        TestContacts.ROW.put("_id", "7");
        TestContacts.ROW.put("display_name", "Ana");
        TestContacts.ROW.put("data15", photo.toByteArray());

        new HangUpDialogController(app, 3725000, "5512345678");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ana", text(dialog, R.id.hang_up_dialog_view_contact_name));
        assertEquals("01:02:05", text(dialog, R.id.hang_up_dialog_view_duration));
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.hang_up_dialog_view_thumbnail)).getDrawable();
        assertEquals(4, thumbnail.getBitmap().getWidth());
        // The number plan is hidden, so company and place stay unknown.
        assertEquals("", text(dialog, R.id.hang_up_dialog_view_company_name));
        assertEquals(new PlanUsageTracker(app).getPlanStatusText(), text(dialog, R.id.hang_up_dialog_plan_info));

        dialog.findViewById(R.id.hang_up_dialog_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
