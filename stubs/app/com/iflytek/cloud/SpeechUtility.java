// Stand-in for the iFlytek SDK (com.iflytek.cloud.SpeechUtility): the SDK's start-up with the app's parameters.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }
}
