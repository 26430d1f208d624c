package com.MelviRex.CallTimerProLib;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.contacts.ContactCache;
import com.MelviRex.CallTimerProLib.contacts.ContactNumberLoader;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.gary.NoTePases.R;

/** The numbers excluded from the plan (with their contact); a row's button takes one out. */
final class FreeNumbersAdapter extends CursorAdapter implements View.OnClickListener {
    private final ActExcludeFromPlan screen;
    private final CallLogDatabase database;
    private final ContactCache contacts;

    FreeNumbersAdapter(Context context, ActExcludeFromPlan screen, Cursor cursor, CallLogDatabase database) {
        super(context, cursor, 0);
        this.screen = screen;
        this.database = database;
        contacts = ContactCache.getInstance(context, new Handler(), R.id.cache_contact_number, new ContactNumberLoader(context));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = screen.inflater.inflate(R.layout.row_complex_light_iv_v, parent, false);
        ContactNumberLoader.ContactViewHolder holder = new ContactNumberLoader.ContactViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.tvText1);
        holder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
        view.setTag(holder);
        view.findViewById(R.id.cb).setOnClickListener(this);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
        ((TextView) view.findViewById(R.id.tvText1)).setText(number);
        ((TextView) view.findViewById(R.id.tvText2)).setText(number);
        view.findViewById(R.id.cb).setTag(number);
        contacts.loadContact(number, view);
    }

    @Override
    public void onClick(View v) {
        database.delete("exclude_numbers", "number=? and type=?", new String[]{(String) v.getTag(), AllNumbersRefreshListener.type(screen)});
        screen.infoChanged = true;
        BackgroundExecutor.getInstance().execute(new AllNumbersRefreshListener(screen));
    }
}
