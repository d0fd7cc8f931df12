/*
 * Callback that receives the finished Bitmap once cropping ends.
 */
package com.tellafen.identity.cam.cropper;

import android.graphics.Bitmap;

public interface CropListener {

    void onFinish(Bitmap bitmap);
}
