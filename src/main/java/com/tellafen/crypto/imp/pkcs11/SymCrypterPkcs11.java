/*
 * Continues a symmetric encryption or decryption already started on a PKCS#11 session, with the
 * direction fixed at construction. An update sends a copied slice of the input to the token and
 * writes whatever the token returns at the given output offset. The final call does one last
 * update and then the session's final call, writing both outputs one after the other. Token
 * failures surface as SymCryptException.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * <p>
 * 对称密码运算实现（PKCS11）
 * </p>
 */
public class SymCrypterPkcs11 extends SymCrypterBase {

    private Session session;
    private boolean encrypt;

    public SymCrypterPkcs11(Session session, boolean encrypt, String algName) {
        super(algName);
        this.session = session;
        this.encrypt = encrypt;
    }

    @Override
    public int symCryptUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws SymCryptException {
        try {
            // output must have room for the returned bytes from outputOffset. Otherwise arraycopy
            // throws an unchecked exception after the token has already taken the input.
            byte[] input1 = new byte[inputLen];
            System.arraycopy(input, inputOffset, input1, 0, inputLen);

            byte[] output1;
            if (encrypt) {
                output1 = session.encryptUpdate(input1);
            } else {
                output1 = session.decryptUpdate(input1);
            }

            System.arraycopy(output1, 0, output, outputOffset, output1.length);

            // The count can differ from inputLen, because the token decides how much output each
            // update yields.
            return output1.length;
        } catch (TokenException ex) {
            throw new SymCryptException(ex);
        }
    }

    @Override
    public int symCryptFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws SymCryptException {
        try {
            byte[] input1 = new byte[inputLen];
            System.arraycopy(input, inputOffset, input1, 0, inputLen);

            int ret = 0;
            byte[] output1;

            if (this.encrypt) {
                // If the last update fails, encryptFinal is still called to end the session's
                // operation before the first error is rethrown; if that call fails too, its error
                // replaces the first one.
                try{
                    output1 = session.encryptUpdate(input1);
                    System.arraycopy(output1, 0, output, outputOffset, output1.length);
                    ret += output1.length;
                } catch(TokenException te){
                    session.encryptFinal();
                    throw te;
                }
                // The final output goes right after the update output; e.g. 16 update bytes and 16
                // final bytes fill output from outputOffset to outputOffset+32.
                output1 = session.encryptFinal();
                System.arraycopy(output1, 0, output, outputOffset + ret,
                        output1.length);
                ret += output1.length;
            } else {
                // Same ordering and cleanup as the encrypt branch, using the decrypt calls.
                try{
                    output1 = session.decryptUpdate(input1);
                    System.arraycopy(output1, 0, output, outputOffset, output1.length);
                    ret += output1.length;
                } catch(TokenException te){
                    session.decryptFinal();
                    throw te;
                }
                output1 = session.decryptFinal();
                System.arraycopy(output1, 0, output, outputOffset + ret,
                        output1.length);
                ret += output1.length;
            }

            // Total number of bytes written by both calls.
            return ret;
        } catch (TokenException ex) {
            throw new SymCryptException(ex);
        }
    }

}
