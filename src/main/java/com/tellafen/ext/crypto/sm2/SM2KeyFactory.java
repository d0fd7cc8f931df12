/*
 * Key factory that reuses the inherited EC key factory logic, giving it only the algorithm name
 * SM2.
 */
package com.tellafen.ext.crypto.sm2;

import com.tellafen.ext.constants.ParamConstants;

import org2.bouncycastle.jce.provider.asymmetric.ec.KeyFactory;

public class SM2KeyFactory extends KeyFactory {
  SM2KeyFactory() {
    super(ParamConstants.SM2);
  }
}
