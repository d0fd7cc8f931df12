/*
 * Parses the payment answer once in the constructor and keeps only resultStatus; isPaid compares
 * it with PAID.
 */
package com.tellafen.crypto.enroll.alipay;

/**
 * The answer of an Alipay payment, read from its text form
 * "resultStatus={..};memo={..};result={..}". Status "9000" means the order was paid.
 */
public class Result {

    public static final String PAID = "9000";

    private String resultStatus;

    public Result(String rawResult) throws ResultDataParseException {
        if (rawResult == null) {
            throw new ResultDataParseException("支付结果为空");
        }
        // Each ';' piece must be key={value}. In "resultStatus={9000}" the "={" sits at 12, so the
        // value is substring(14, 18), which is "9000". An empty answer, or a value containing ';',
        // fails the format check, and a later resultStatus overrides an earlier one.
        for (String item : rawResult.split(";")) {
            int eq = item.indexOf("={");
            if (eq < 0 || !item.endsWith("}")) {
                throw new ResultDataParseException("支付结果格式错误: " + item);
            }
            String key = item.substring(0, eq);
            String value = item.substring(eq + 2, item.length() - 1);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            }
        }
        if (resultStatus == null) {
            throw new ResultDataParseException("支付结果缺少resultStatus");
        }
    }

    public boolean isPaid() {
        return PAID.equals(resultStatus);
    }
}
