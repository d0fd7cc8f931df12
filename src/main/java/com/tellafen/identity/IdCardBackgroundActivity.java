/*
 * Takes the photo of the card's back and passes it on to the face check. On a fresh start it
 * builds a timestamped file path under the app's files directory and opens the camera page with
 * that path. The path is kept across recreation through the saved state. A successful result
 * starts FaceLiveActivity with this page's extras plus the path and a Base64 thumbnail; any other
 * outcome only closes the page.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.tellafen.identity.util.BitmapManager;

import java.io.File;

/**
 * The photo of the card's back (string cardback "1"): takes it with the camera page, then goes on to
 * FaceLiveActivity with the extras it got, plus takeimgBack (the photo's path) and cardback (the photo, Base64).
 */
public class IdCardBackgroundActivity extends BaseActivity {
    private static final int REQUEST_CODE_BACK = 2000;
    private String takeimgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            takeimgBack = savedInstanceState.getString("takeimgBack");
            // Returning here keeps a recreated page from opening a second camera; the pending
            // result still arrives in onActivityResult.
            return;
        }
        String path = getFilesDir().getAbsolutePath() + "/quasadex/identity";
        new File(path).mkdirs();
        // The millisecond prefix before the fixed suffix gives each shot its own file.
        takeimgBack = path + "/" + System.currentTimeMillis() + "idcardBack.jpg";
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH, takeimgBack);
        intent.putExtra(CameraActivity.KEY_CONTENT_TYPE, CameraActivity.CONTENT_TYPE_ID_CARD_BACK);
        startActivityForResult(intent, REQUEST_CODE_BACK);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("takeimgBack", takeimgBack);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_BACK || resultCode != RESULT_OK) {
            // A cancelled camera or a foreign request code ends this page without going on.
            finish();
            return;
        }
        Intent next = new Intent(this, FaceLiveActivity.class);
        next.putExtras(getIntent());
        next.putExtra("takeimgBack", takeimgBack);
        // The thumbnail is downsampled before the full-quality JPEG and Base64 step, which keeps
        // this extra far smaller than the file.
        next.putExtra("cardback", BitmapManager.bitmapToBase64(BitmapManager.createImageThumbnail(takeimgBack)));
        startActivity(next);
        finish();
    }
}
