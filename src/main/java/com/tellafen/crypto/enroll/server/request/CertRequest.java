/*
 * Contract for building a certificate request from a key container, failing with
 * CertRequestGenerateException.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.Container;

public interface CertRequest {

    void generate(Container container) throws CertRequestGenerateException;

}
