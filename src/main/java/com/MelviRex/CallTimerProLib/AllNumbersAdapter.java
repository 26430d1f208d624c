package com.MelviRex.CallTimerProLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.contacts.ContactCache;
import com.MelviRex.CallTimerProLib.contacts.ContactNameLoader;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.gary.NoTePases.R;

import java.util.HashSet;
import java.util.Set;

/** The contacts' numbers, checked when excluded from the plan; a row excludes its number or takes it out. */
final class AllNumbersAdapter extends CursorAdapter implements View.OnClickListener {
    private final ActExcludeFromPlan screen;
    private final CallLogDatabase database;
    private final ContactCache photos;
    Set<String> excluded = new HashSet<String>();

    AllNumbersAdapter(Context context, ActExcludeFromPlan screen, Cursor cursor, CallLogDatabase database) {
        super(context, cursor, 0);
        this.screen = screen;
        this.database = database;
        photos = ContactCache.getInstance(context, new Handler(), R.id.cache_contact_id, new ContactNameLoader(context));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = screen.inflater.inflate(R.layout.row_complex_light_iv_cb, parent, false);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String number = CallUtils.normalizeNumber(cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)));
        ((TextView) view.findViewById(R.id.tvText1)).setText(cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME)));
        ((TextView) view.findViewById(R.id.tvText2)).setText(number);
        ((CompoundButton) view.findViewById(R.id.cb)).setChecked(excluded.contains(number));
        photos.loadPhoto(number, (ImageView) view.findViewById(R.id.ivPhoto));
        view.setTag(number);
    }

    @Override
    public void onClick(View view) {
        String number = (String) view.getTag();
        String type = AllNumbersRefreshListener.type(screen);
        if (excluded.contains(number)) {
            database.delete("exclude_numbers", "number=? and type=?", new String[]{number, type});
        } else {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("type", Integer.parseInt(type));
            database.insert("exclude_numbers", values);
        }
        screen.infoChanged = true;
        BackgroundExecutor.getInstance().execute(new AllNumbersRefreshListener(screen));
    }
}
