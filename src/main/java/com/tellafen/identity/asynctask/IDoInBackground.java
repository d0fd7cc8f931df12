/*
 * Computes a Result from Params and can publish Progress through the supplied publisher.
 */
package com.tellafen.identity.asynctask;

public interface IDoInBackground<Params, Progress, Result> {

    Result doInBackground(IPublishProgress<Progress> publisher,  Params... params);
}
