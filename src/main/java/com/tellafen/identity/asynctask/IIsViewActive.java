/*
 * A single query reporting whether the implementer's view is currently active.
 */
package com.tellafen.identity.asynctask;

public interface IIsViewActive {

    boolean isViewActive();
}
