// Stand-in for the TR OCR engine SDK (com.idcard): engine parameters.
package com.idcard;

public enum TParam {
    T_SET_HEADIMG
}
