// Stand-in for the iFlytek face SDK (com.iflytek.cloud.FaceDetector): finds a face in an NV21 frame's Y plane.
// Plain picture rules of the stand-in: skin pixels have luminance 150..230, the mouth is darker than 50, the nose
// 80..120, inside the skin's box. The result is the SDK's JSON: {"ret":0,"face":[{"position":{..},"landmark":{..}}]}
// with the face box and the mouth/nose end points in frame coordinates; "face":[] when no skin is found.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetector {
    private static final int MIN_SKIN = 400;
    private boolean destroyed;

    public static FaceDetector createDetector(Context context, String params) {
        return new FaceDetector();
    }

    public String trackNV21(byte[] nv21, int width, int height, int isAlign, int direction) {
        JSONObject result = new JSONObject();
        JSONArray faces = new JSONArray();
        try {
            result.put("ret", destroyed ? 1 : 0);
            int[] skin = box(nv21, width, height, 150, 230, 0, 0, width, height);
            if (!destroyed && skin != null && skin[4] >= MIN_SKIN) {
                JSONObject face = new JSONObject();
                face.put("position", new JSONObject().put("left", skin[0]).put("top", skin[1])
                        .put("right", skin[2]).put("bottom", skin[3]));
                JSONObject landmark = new JSONObject();
                int[] mouth = box(nv21, width, height, 0, 50, skin[0], skin[1], skin[2], skin[3]);
                int[] nose = box(nv21, width, height, 80, 120, skin[0], skin[1], skin[2], skin[3]);
                if (mouth != null) {
                    landmark.put("mouth_upper_lip_top", point(mouth[0], (mouth[1] + mouth[3]) / 2));
                    landmark.put("mouth_lower_lip_bottom", point(mouth[2], (mouth[1] + mouth[3]) / 2));
                }
                if (nose != null) {
                    landmark.put("nose_top", point(nose[0], (nose[1] + nose[3]) / 2));
                    landmark.put("nose_bottom", point(nose[2], (nose[1] + nose[3]) / 2));
                }
                face.put("landmark", landmark);
                faces.put(face);
            }
            result.put("face", faces);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    private static JSONObject point(int x, int y) throws JSONException {
        return new JSONObject().put("x", x).put("y", y);
    }

    /** The box {left, top, right, bottom, count} of the pixels with luminance in [lo, hi], or null. */
    private static int[] box(byte[] y, int w, int h, int lo, int hi, int l, int t, int r, int b) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0};
        for (int j = t; j < b && j < h; j++) {
            for (int i = l; i < r && i < w; i++) {
                int v = y[j * w + i] & 0xFF;
                if (v >= lo && v <= hi) {
                    box[0] = Math.min(box[0], i);
                    box[1] = Math.min(box[1], j);
                    box[2] = Math.max(box[2], i);
                    box[3] = Math.max(box[3], j);
                    box[4]++;
                }
            }
        }
        return box[4] == 0 ? null : box;
    }

    public void destroy() {
        destroyed = true;
    }
}
