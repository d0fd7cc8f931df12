/*
 * Turns the detector's JSON reply into one FaceRect per entry of its face array, filling the box
 * and, when present, the landmark points. A reply with an empty face array gives an empty array,
 * not null.
 */
package com.tellafen.identity.util;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads the face detector's JSON ({"ret":0,"face":[{"position":{..},"landmark":{name:{x,y}}}]}) into FaceRects.
 */
public class ParseResult {

    public static FaceRect[] parseResult(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            // A missing ret counts as 0, so a reply with no ret field is still parsed.
            if (root.optInt("ret", 0) != 0) {
                return null;
            }
            JSONArray items = root.getJSONArray("face");
            FaceRect[] faces = new FaceRect[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                FaceRect face = new FaceRect();
                JSONObject pos = obj.getJSONObject("position");
                face.bound.set(pos.getInt("left"), pos.getInt("top"), pos.getInt("right"), pos.getInt("bottom"));
                face.raw_bound.set(face.bound);
                JSONObject landmark = obj.optJSONObject("landmark");
                if (landmark != null) {
                    face.point = new Point[landmark.length()];
                    int k = 0;
                    // k counts keys, so points are stored in whatever order landmark.keys()
                    // yields, not by landmark name.
                    for (Iterator<String> it = landmark.keys(); it.hasNext(); k++) {
                        JSONObject p = landmark.getJSONObject(it.next());
                        face.point[k] = new Point(p.getInt("x"), p.getInt("y"));
                    }
                    // Array clone is shallow: raw_point holds the same Point objects as point.
                    face.raw_point = face.point.clone();
                }
                faces[i] = face;
            }
            return faces;
        } catch (Exception e) {
            return null;
        }
    }
}
