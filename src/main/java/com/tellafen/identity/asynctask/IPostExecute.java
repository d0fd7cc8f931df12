/*
 * Callback that is handed a task's final Result value.
 */
package com.tellafen.identity.asynctask;

public interface IPostExecute<Result> {

    void onPostExecute(Result result);
}
