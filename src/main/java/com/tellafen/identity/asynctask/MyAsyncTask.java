package com.tellafen.identity.asynctask;

import android.os.AsyncTask;

/**
 * An AsyncTask put together from callbacks: newBuilder().setPreExecute(..).setDoInBackground(..)
 * .setViewActive(..).setPostExecute(..).start(params). The result reaches the page only while its
 * IIsViewActive says it is active.
 */
public class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
        implements IPublishProgress<Progress> {
    /**
     * The task reads its callbacks from the builder when it runs; the builder is not copied.
     */
    private final Builder<Params, Progress, Result> builder;

    private MyAsyncTask(Builder<Params, Progress, Result> builder) {
        this.builder = builder;
    }

    /** A raw builder, so that each callback brings its own types. */
    @SuppressWarnings("rawtypes")
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    protected void onPreExecute() {
        if (builder.preExecute != null) {
            builder.preExecute.onPreExecute();
        }
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // start() on the raw builder passes an Object[]; the typed callbacks' bridge would not take it, so an
        // empty argument list goes on as null
        return builder.doInBackground == null ? null
                : builder.doInBackground.doInBackground(this, params.length == 0 ? null : params);
    }

    @SafeVarargs
    @Override
    public final void showProgress(Progress... values) {
        // This is how the background callback, which gets this task, publishes progress.
        publishProgress(values);
    }

    @Override
    protected void onPostExecute(Result result) {
        // The result is dropped when the page says it is no longer active, so a closed page gets
        // no update.
        if (builder.postExecute != null && isActive()) {
            builder.postExecute.onPostExecute(result);
        }
    }

    private boolean isActive() {
        // With no IIsViewActive set, the page counts as active.
        return builder.viewActive == null || builder.viewActive.isViewActive();
    }

    /**
     * Every callback is optional; a missing one is skipped, and a missing doInBackground yields
     * null.
     */
    public static class Builder<Params, Progress, Result> {
        private IPreExecute preExecute;
        private IDoInBackground<Params, Progress, Result> doInBackground;
        private IPostExecute<Result> postExecute;
        private IIsViewActive viewActive;

        public Builder<Params, Progress, Result> setPreExecute(IPreExecute preExecute) {
            this.preExecute = preExecute;
            return this;
        }

        public Builder<Params, Progress, Result> setDoInBackground(IDoInBackground<Params, Progress, Result> doInBackground) {
            this.doInBackground = doInBackground;
            return this;
        }

        public Builder<Params, Progress, Result> setPostExecute(IPostExecute<Result> postExecute) {
            this.postExecute = postExecute;
            return this;
        }

        public Builder<Params, Progress, Result> setViewActive(IIsViewActive viewActive) {
            this.viewActive = viewActive;
            return this;
        }

        @SafeVarargs
        public final MyAsyncTask<Params, Progress, Result> start(Params... params) {
            // Each start makes a new task, since an AsyncTask runs only once; the same builder can
            // start again.
            MyAsyncTask<Params, Progress, Result> task = new MyAsyncTask<>(this);
            // As with any AsyncTask, this must be called on the main thread.
            task.execute(params);
            return task;
        }
    }
}
