// Stand-in for the TR OCR engine SDK (com.idcard): the status codes its calls return.
package com.idcard;

public enum TStatus {
    TR_OK, TR_FAIL, TR_TIME_OUT
}
