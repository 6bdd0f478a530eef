/*
 * Abstract AsyncTask base whose background work takes no inputs and yields a JSONArray.
 */
package com.caltefen.awwpics;

import android.os.AsyncTask;

import org.json.JSONArray;

public abstract class DataLoader extends AsyncTask<Void, Void, JSONArray> {
}
