/*
 * SM4 algorithm parameters that inherit their IV encoding and decoding unchanged from
 * IVAlgorithmParameters.
 */
package com.tellafen.ext.crypto.sm4;

import org2.bouncycastle.jce.provider.JDKAlgorithmParameters;

public class SM4AlgorithmParametersSpi extends JDKAlgorithmParameters.IVAlgorithmParameters {

}
