/*
 * Callback that receives zero or more Progress values per update.
 */
package com.tellafen.identity.asynctask;

public interface IProgressUpdate<Progress> {

    void onProgressUpdate(Progress... values);
}
