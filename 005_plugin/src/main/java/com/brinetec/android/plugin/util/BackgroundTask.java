/*
 * start packs the callback into params[0] and the callables after it. doInBackground runs the
 * callables in order on the worker thread, and onPostExecute reports to the callback on the UI
 * thread.
 */
package com.brinetec.android.plugin.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs callables off the UI thread and hands their results, or the first failure, to a callback on it.
 * execute(callback, callable...) and start(callback, callable...) do the same.
 */
public class BackgroundTask<T> extends AsyncTask<Object, Void, List<T>> {
    @SuppressWarnings("rawtypes")
    private ResultCallback callback;
    private Exception error;

    public interface ResultCallback<R> {
        void onSuccess(R result);

        void onError(Exception exception);
    }

    @SafeVarargs
    public final void start(ResultCallback<List<T>> callback, Callable<T>... tasks) {
        Object[] params = new Object[tasks.length + 1];
        params[0] = callback;
        System.arraycopy(tasks, 0, params, 1, tasks.length);
        // An AsyncTask runs only once, so a BackgroundTask cannot be started a second time.
        execute(params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<T> doInBackground(Object... params) {
        callback = (ResultCallback) params[0];
        List<T> results = new ArrayList<T>();
        try {
            for (int i = 1; i < params.length; i++) {
                // The first exception ends the loop, so later callables never run. With three
                // callables where the second throws, only the first result is collected and
                // onError gets the exception. With no callables, onSuccess gets an empty list.
                results.add(((Callable<T>) params[i]).call());
            }
        } catch (Exception e) {
            error = e;
        }
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(List<T> results) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(results);
        }
    }
}
