/*
 * Passed to IDoInBackground so its work can pass out Progress values.
 */
package com.tellafen.identity.asynctask;

public interface IPublishProgress<Progress>  {
    void showProgress(Progress... values);
}
