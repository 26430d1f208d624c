package com.MelviRex.CallTimerProLib.DialogAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The small dialogs: the number-info window shows the type, place, carrier and country its extra
 * carries and closes itself after five seconds or when the app asks; the update dialog opens the
 * download page.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogsTest {

    private static Intent numberInfo(int duration) {
        return new Intent(RuntimeEnvironment.getApplication(), ActNumberInfo.class)
                .putExtra("e_ni", new String[]{"1", "Mexico", "Telcel", "Guadalajara"})
                .putExtra("e_d", duration);
    }

    @Test
    public void numberInfoShowsItsExtrasAndClosesItself() {
        ActNumberInfo info = Robolectric.buildActivity(ActNumberInfo.class, numberInfo(2)).setup().get();
        assertEquals("Guadalajara/Domestic", ((TextView) info.findViewById(R.id.tv1)).getText().toString());
        assertEquals("Telcel, Mexico", ((TextView) info.findViewById(R.id.tv2)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(info.isFinishing());

        // Kept open (e_d 1) until the app's finish broadcast.
        ActNumberInfo kept = Robolectric.buildActivity(ActNumberInfo.class,
                numberInfo(1).putExtra("e_ni", new String[]{"2", "", "", "5512345678"})).setup().get();
        assertEquals("5512345678/Mobile", ((TextView) kept.findViewById(R.id.tv1)).getText().toString());
        assertEquals(View.GONE, kept.findViewById(R.id.tv2).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(!kept.isFinishing());
        LocalBroadcastManager.getInstance(kept).sendBroadcast(new Intent("action_finish_fa"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.isFinishing());
    }

    @Test
    public void availableUpdateOpensTheDownloadPage() {
        AvailableUpdatesAct dialog = Robolectric.buildActivity(AvailableUpdatesAct.class).setup().get();
        assertEquals(dialog.getString(R.string.UpdateAvailable),
                ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.svDialogContent).getVisibility());
        dialog.findViewById(R.id.tvAccept).performClick();
        Intent page = shadowOf(dialog).getNextStartedActivity();
        // Not installed from the store, English device: the website.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.app-site.example", page.getDataString());
        assertTrue(dialog.isFinishing());
    }
}
