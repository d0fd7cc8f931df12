/*
 * Rewrites verification failure messages for one deployment and checks input strings against
 * whole-string regular expressions. changeMsg changes text only when the identity_yunchuangbanzhao
 * string resource is exactly "1"; otherwise it returns the message unchanged.
 */
package com.tellafen.identity;

import android.content.Context;

import java.util.regex.Pattern;

// 接入工具类：   ①格式校验，②话术转换
public class PatchUtils {

    /**
     * Accepts exactly 15 digits, exactly 18 digits, or 17 digits followed by a digit, X or x; for
     * example, 16 digits fails every alternative.
     */
    public static final String PATTERN_IDCARD = "(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)";
    /**
     * Accepts 2 to 32 characters, each either in the common CJK ideograph range or one of two
     * dot-like separator characters.
     */
    public static final String PATTERN_NAME = "^[\\u4e00-\\u9fa5\\\u00b7\\\u2022]{2,32}$";

    public static String changeMsg(Context context, String msg) {
        // With the flag on, a null msg throws NullPointerException at the first contains call.
        if ("1".equals(context.getString(R.string.identity_yunchuangbanzhao))) {
            String newMsg;
            if (msg.contains("无法判断您与证件照是否同一人，请前往柜台办理您的业务")) {
                newMsg = "公安库无法识别您的身份，请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("无法核对您身份信息一致性，请前往柜台办理您的业务")){
                newMsg = "公安库无法识别您的身份，请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("请确保采光良好重新拍摄，并将人脸填满整个识别区域")){
                newMsg = "请确保拍照清晰重新拍摄，或请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("照片不清楚，无法核对您身份信息，请前往柜台办理您的业务")){
                newMsg = "公安库无法识别您的身份，请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("请更换拍摄背景，确保背景无其他人")){
                newMsg = "请确保拍照仅为一人重新拍摄，或请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("照片不清楚，无法核对您身份信息，请前往柜台办理您的业务")){
                newMsg = "公安库无法识别您的身份，请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("公安库中无法查到您的身份证号，请前往柜台办理您的业务")){
                newMsg = "由于您的身份证信息发生过变动，请携带相关证件到当地公安机关办理身份证信息备案，如仍无法继续操作，可携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("公安库中无法查到您的照片信息，请前往柜台办理您的业务")){
                newMsg = "由于您的身份证信息发生过变动，请携带相关证件到当地公安机关办理身份证信息备案，如仍无法继续操作，可携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }else if(msg.contains("无法核对您身份信息，请前往柜台办理您的业务")){
                newMsg = "公安库无法识别您的身份，请携带全部登记注册材料到当地行政审批部门办理";
                msg = newMsg;
            }
        // This runs after any branch; the replacement texts lack the counter phrase, so it changes
        // only messages no branch matched. The phrase has no regex metacharacters, so replaceAll
        // acts as a literal replacement.
        msg = msg.replaceAll("请前往柜台办理您的业务", "请携带全部登记注册材料到当地行政审批部门办理");

        }
        return msg;
    }

    /**
     * Compiles the pattern on every call and requires the whole content to match. A bad pattern or
     * null content yields false instead of an exception.
     */
    public static boolean match(String pattern, String content) {
        try {
            return Pattern.compile(pattern).matcher(content).matches();
        } catch (Exception e) {
            return false;
        }
    }

}
