/*
 * Contract for a certificate response that can install itself into a Container; failures surface
 * as install or login exceptions.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.exception.LoginException;

public interface CertResponse {
    public void install(Container container)
            throws CertResponseInstallException,LoginException;

}
