/*
 * Callback for a signing outcome; both the success handler and the failure handler return bytes.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.util.Result;

public interface SignReturnListener {
    public byte[] onSuccess(Object entry);
    public byte[] onFailure(Result result);
}
