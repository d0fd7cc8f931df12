package com.quasadex.yizhengqian.http;

/**
 * 服务地址
 */
public class MyUrl {
    /** 证书在线业务（OnlineEnroll）地址；系统属性 yzq.online.url 可改，默认本机的注册服务 */
    public static String ONLINE_URL = System.getProperty("yzq.online.url", "http://127.0.0.1:9001/app/interface");
}
