package com.tellafen.crypto.enroll.alipay;

/**
 * The answer of an Alipay payment, read from its text form
 * "resultStatus={..};memo={..};result={..}". Status "9000" means the order was paid.
 */
public class Result {

    public static final String PAID = "9000";

    private String resultStatus;
    private String memo;
    private String result;

    public Result(String rawResult) throws ResultDataParseException {
        if (rawResult == null) {
            throw new ResultDataParseException("支付结果为空");
        }
        for (String item : rawResult.split(";")) {
            int eq = item.indexOf("={");
            if (eq < 0 || !item.endsWith("}")) {
                throw new ResultDataParseException("支付结果格式错误: " + item);
            }
            String key = item.substring(0, eq);
            String value = item.substring(eq + 2, item.length() - 1);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("memo")) {
                memo = value;
            } else if (key.equals("result")) {
                result = value;
            }
        }
        if (resultStatus == null) {
            throw new ResultDataParseException("支付结果缺少resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    public boolean isPaid() {
        return PAID.equals(resultStatus);
    }
}
