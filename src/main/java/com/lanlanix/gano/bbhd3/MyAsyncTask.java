package com.lanlanix.gano.bbhd3;

import android.os.AsyncTask;

/**
 * The AsyncTask that the app's background tasks extend.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
