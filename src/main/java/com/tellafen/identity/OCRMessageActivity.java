package com.tellafen.identity;

/**
 * The OCR fields shown for confirmation after the card scan (TxSDKActivity): the same page and next steps as
 * OCRMessageTestActivity, which reads the same extras (name, num, cardhead, address, sex, nation, birth, takeimg,
 * ITT_TYPE, ITT_MODEL).
 */
public class OCRMessageActivity extends OCRMessageTestActivity {
}
