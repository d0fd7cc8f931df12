package com.tellafen.crypto.enroll.alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the Alipay payment client (payment through the Alipay service, which can't be had
 * here). Like every payment stand-in it answers unpaid: pay() returns the answer of an order the
 * user did not pay (status "6001"). Only a test's own call to setPaidForTest(true) makes it answer
 * paid ("9000"). The answer is also sent to the handler, as Message.obj, when one is given.
 */
public class MAliPay {

    private static boolean paidForTest = false;

    private Context context;
    private Handler handler;

    public MAliPay(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Result pay(String url, String subject, float price, float total) throws ResultDataParseException {
        String order = "subject={" + subject + "};price={" + price + "};total_fee={" + total + "};notify_url={" + url + "}";
        String raw = paidForTest
                ? "resultStatus={9000};memo={};result={" + order + "}"
                : "resultStatus={6001};memo={未支付};result={}";
        Result result = new Result(raw);
        if (handler != null) {
            Message msg = handler.obtainMessage(1, result);
            handler.sendMessage(msg);
        }
        return result;
    }
}
