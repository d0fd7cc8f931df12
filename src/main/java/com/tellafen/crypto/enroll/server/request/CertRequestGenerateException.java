/*
 * Crypto exception for failures in certificate request generation. A static block registers its
 * default message with ExceptionMessage when the class loads. The class-based constructors pass
 * the class itself to CryptoException.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class CertRequestGenerateException extends CryptoException{

    static{
        ExceptionMessage.setMessage(CertRequestGenerateException.class,"生成证书请求异常");
    }

    public CertRequestGenerateException(){
        super(CertRequestGenerateException.class);
    }

    public CertRequestGenerateException(Throwable e){
        super(CertRequestGenerateException.class,e);
    }

    /**
     * Takes an explicit message and also records the cause's detail through setDetailMessage.
     */
    public CertRequestGenerateException(String message,Throwable e){
        super(message,e);
        this.setDetailMessage(e);
    }

}
