/*
 * A single callback hook that takes no arguments and returns nothing.
 */
package com.tellafen.identity.asynctask;

public interface IPreExecute {

    void onPreExecute();
}
