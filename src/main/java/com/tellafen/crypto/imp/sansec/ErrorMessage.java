/*
 * Translates status code strings into human-readable Chinese messages. The constructor fills a
 * per-instance HashMap once, and getErrorMsg reads it, falling back to a fixed default text for
 * any code not present. Keys are matched as exact strings, so the case of the prefix and of the
 * hex digits must match what the table holds.
 */
package com.tellafen.crypto.imp.sansec;

import java.util.HashMap;

public class ErrorMessage {
    /**
     * Keyed by the full code string including its prefix; it is filled only in the constructor and
     * read only by getErrorMsg.
     */
    HashMap<String, String> map = new HashMap<>();

    public ErrorMessage() {

        // Codes in this group use a lowercase 0x prefix, so a lookup with 0X00000010 will not find
        // this entry and yields the default text.
        map.put("0x00000010", "报文格式错误请求失败");
        map.put("0x00000011", "数据长度错误");
        map.put("0x00000020", "SM2 密钥生成错误");
        map.put("0x00000021", "RSA 密钥生成错误");
        map.put("0x00000030", "SM2 签名错误");
        map.put("0x00000031", "RSA 签名错误");
        map.put("0x00000040", "SM2 数据验签错误");
        map.put("0x00000041", "RSA 数据验签错误");
        map.put("0x00000050", "验证 PIN 错误");
        map.put("0x00000051", "更新 PIN 错误");
        map.put("0x00000060", "证书生成错误");
        map.put("0x00000061", "证书更新错误");
        map.put("0x00000062", "证书注销错误");
        map.put("0x00000063", "PFX 解析错误");
        map.put("0x00000069", "p10 错误");
        map.put("0x00000070", "非有效用户");
        map.put("0x00000071", "用户被锁定");
        map.put("0x00000072", "用户被冻结");
        map.put("0x00000081", "数据库操作错误");
        map.put("0x00000091", "企业暂不可用");
        map.put("0x00000092", "SecretKey 错误");
        map.put("0x00000093", "设备ID错误");
        map.put("0x00000101", "Rsa 加密错误");
        map.put("0x00000102", "Rsa 解密错误");
        map.put("0x00000103", "Sm2 加密错误");
        map.put("0x00000104", "Sm2 解密错误");
        map.put("0x00000130", "第三方生成证书错误");
        map.put("0x00000131", "第三方更新证书错误");
        map.put("0x00000132", "第三方重新生成证书错误");
        map.put("0x00000133", "第三方证书延期错误");
        map.put("0x00000134", "第三方更新用户信息错误");
        map.put("0x00000135", "第三方注销证书错误");
        map.put("0x00000136", "第三方冻结证书错误");
        map.put("0x00000137", "第三方解冻证书错误");

        // These keys were already added above with the same text; HashMap.put replaces the earlier
        // value, so the table is unchanged for them.
        map.put("0x00000070", "非有效用户");
        map.put("0x00000071", "用户被锁定");
        map.put("0x00000072", "用户被冻结");
        map.put("0x00000081", "数据库操作错误");
        map.put("0x00000091", "企业暂不可用");
        map.put("0x00000201", "不是有效企业");
        map.put("0x00000301", "设备绑定数量错误");
        map.put("0x00000302", "未配置单用户设备上线错误");
        map.put("0x00000401", "配置文件错误");
        map.put("0x00000500", "服务器内部错误");
        map.put("0x00000601", "设备已绑定");
        map.put("0x00000602", "设备匹配错误");
        map.put("0x00001000", "对接 RA 错误");


        // From here on the prefix is uppercase 0X, while some codes below use lowercase hex
        // letters such as 0X008a0000; callers must pass exactly that form to get a match.
        map.put("0X00100000", "服务端返回为空或网络通讯异常 ");
        map.put("0X00110000", "服务端返回报文解析异常");
        map.put("0X00200000", "服务端返回的公钥为空");
        map.put("0X00210000", "服务端返回的签名计算结果为空");
        map.put("0X00500000", "管理接口返回为空或网络连接错误");
        map.put("0X00510000", "管理接口返回格式错误");
        map.put("0X00520000", "管理接口返回格式规范错误");
        map.put("0X00530000", "管理接口返回格式规范错误");
        map.put("0X00300000", "本地存储失败");
        map.put("0X00310000", "本地解析数据失败");
        map.put("0X00320000", "本地密钥不存在");
        map.put("0X00330000", "密钥信息异常");
        map.put("0X00340000", "本地验签失败");
        map.put("0X00400000", "BASE64 解码失败");
        map.put("0X00410000", "padding 补丁失败");
        map.put("0X00420000", "undo_padding 解补丁失败");
        map.put("0X00430000", "批量签名明文错误");
        map.put("0X00440000", "客户端内容格式转换错误");

        map.put("0X00700000", "RSA 公钥格式化失败");
        map.put("0X00710000", "不支持的 hash 算法或 DN 项格式错误");
        map.put("0X00720000", "数据杂凑值计算失败");
        map.put("0X00730000", "P10 编码失败");
        map.put("0X00810000", "SM2 加密失败");
        map.put("0X00820000", "SM2 解密失败 1");
        map.put("0X00830000", "SM2 解密失败 2");
        map.put("0X00840000", "SM2 解密失败 3");
        map.put("0X00850000", "SM2 签名失败");
        map.put("0X00860000", "SM2 密钥失败 1");
        map.put("0X00870000", "SM2 密钥失败 2");
        map.put("0X00880000", "SM3 hash 失败");
        map.put("0X00890000", "SM2 证书解析失败");
        map.put("0X008a0000", "P7 合成失败");
        map.put("0X008b0000", "P7 编码失败");
        map.put("0X008c0000", "密钥转换失败 1");
        map.put("0X008d0000", "密钥转换失败 2 ");
        map.put("0X008e0000", "SM2 加密私钥解密失败");
        map.put("0X00910000", "RSA 加密失败");
        map.put("0X00920000", "RSA 解密失败 1");
        map.put("0X00930000", "RSA 解密失败 2");
        map.put("0X00940000", "RSA 解密失败 3");
        map.put("0X00950000", "RSA 签名失败 1");
        map.put("0X00960000", "RSA 签名失败 2");
        map.put("0X00970000", "RSA 证书解析失败");
        map.put("0X00980000", "P7 合成失败");
        map.put("0X00990000", "P7 编码失败");
        map.put("0X009a0000", "RSA 加密私钥解密失败");
        map.put("0X00a10000", "对称解密失败");
        map.put("0X00a20000", "不支持的对称加密算法类型");
        map.put("0X00a30000", "不支持的对称加密模式");
        map.put("0X00b10000", "证书数据格式转换错误");
        map.put("0X00b20000", "证书数据为空");

        map.put("0X01000000", "成功");
        map.put("0X02000000", "用户不存在或密码错误");
        map.put("0X03000000", "用户待审核");
        map.put("0X04000000", "证书解析失败，获取证书信息失败");
        map.put("0X05000000", "用户证书不存在");
        map.put("0X06000000", "企业被冻结");
        map.put("0X07000000", "用户被冻结");
        map.put("0X08000000", "用户已存在");
        // This key is also put on the previous line; because put replaces the entry, lookups of
        // 0X08000000 return this later message.
        map.put("0X08000000", "密钥信息不存在");
        map.put("0X14000000", "暂无用户信息");
        map.put("0X15000000", "传入的参数为空");
        map.put("0X16000000", "类型错误");
    }

    /**
     * Returns the message stored for code, or the fixed default when the code is absent. A null
     * code also gets the default, since HashMap accepts null in get and finds no such key.
     * Example: 0x00000011 returns its entry, while 0x00000011 with a trailing space falls back to
     * the default.
     */
    public String getErrorMsg(String code) {
        return map.get(code)==null?"未知错误":map.get(code);
    }
}
