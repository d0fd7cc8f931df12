/*
 * Declares the callback through which a user picks one certificate from a list, returning its
 * index or cancelling.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 用户证书选择接口
 */
public interface CertSelect {

    /**
     * 证书选择
     *
     * @param certs 证书集合
     * @return 证书在集合中的下标值
     */
    public int select(List<Cert> certs) throws CancelException;
	
	public void setContext(Context context);

}
