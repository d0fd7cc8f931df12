// Stand-in for the iFlytek face SDK (com.iflytek.cloud.util.Accelerometer): the device's rotation (0..3 quarter
// turns) from the accelerometer; the device here lies still in portrait, so the direction stays 0.
package com.iflytek.cloud.util;

import android.content.Context;

public class Accelerometer {
    private static int direction;
    private boolean started;

    public Accelerometer(Context context) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public static int getDirection() {
        return direction;
    }
}
