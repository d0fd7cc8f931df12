/*
 * HttpException with a fixed message saying repeated request attempts failed.
 */
package com.tellafen.crypto.enroll.server;

public class NotRetryHttpException extends HttpException {

    public NotRetryHttpException() {
        super("尝试重复发生请求失败");
    }

}
