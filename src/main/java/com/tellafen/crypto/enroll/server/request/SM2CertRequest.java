/*
 * Implements the CertRequest contract, whose generate step receives a Container, and adds a
 * getSignPubKey accessor returning a byte array.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.Container;

public class SM2CertRequest implements CertRequest {

    @Override
    public void generate(Container container)
            throws CertRequestGenerateException {
    }

    public byte[] getSignPubKey() {
        return null;
    }
}
