// Stand-in for the TR OCR engine SDK (com.idcard): the engine (card type) ids.
package com.idcard;

public enum TengineID {
    TUNCERTAIN, TIDCARD2, TIDBANK, TIDLPR, TIDJSZCARD, TIDXSZCARD, TIDBIZLIC, TIDTICKET, TIDSSCCARD, TIDPASSPORT
}
