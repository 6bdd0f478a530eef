/*
 * Broadcast receiver for GCM intents that hands them to GCMIntentService by returning that class's
 * canonical name.
 */
package com.caltefen.awwpics.service;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReciever extends GCMBroadcastReceiver{
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
}
