package com.MelviRex.CallTimerProLib.contacts;

import android.content.Context;

/**
 * Finds a number's contact for a list that already shows the contact's name: only its photo is
 * used.
 */
public class ContactNameLoader extends ContactNumberLoader {

    public ContactNameLoader(Context context) {
        super(context);
    }
}
