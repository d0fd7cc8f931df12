/*
 * Signing callbacks: onSignPre before the work, then success with the signature or failure.
 */
package com.quasadex.yizhengqian.interf;

/**
 * 签名结果回调
 */
public interface ISignSourceListener {

    void onSignSuccess(String s);

    void onSignFailed(String s, Exception e);

    void onSignPre();
}
