/*
 * Holds what a PKCS#11 provider needs beyond the base provider settings: native libraries to
 * preload, the PKCS#11 module path, the wrapper library path, and three tables that map algorithm
 * names to numeric mechanism and key-type values. Instances come from three factories: a preset
 * built from a device type and a library directory, a variant that picks that directory from a
 * library-source constant and an Android Context, and a parser for a provider XML element.
 * Constructors store the arrays as given and getters return them by reference, so the provider
 * reads exactly what the factory built.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * <p>
 * PKCS#11的Provider配置<br/>
 * 除了父类的配置,每个设备还有下列参数配置：<br/>
 * 1.本地库的路径、调用包装方式、业务算法
 * </p>
 * <p/>
 * <pre>
 * [assist] 使用电脑助手
 *    <provider
 *      name="wd-sdkey"
 *      deviceName="样例数字证书设备-WDSD"
 *      version="-"
 *      >
 *      <libs>
 *          <lib path="..."/>
 *      </libs>
 *      <module path="/data/data/com.tellafen.client.assistor/lib/libWDPKCS11.so"/>
 *      <wrapper path="/data/data/com.tellafen.client.assistor/lib/libPKCS11wrapper.so"/>
 *      <symKeyTypes>
 *          <symKeyType alg="SSF33" keyType="..."/>
 *          <symKeyType alg="SCB2" keyType="..."/>
 *      </symKeyTypes>
 *      ...
 *    </provider>
 *
 * </pre>
 */
public class ProviderConfigPkcs11 extends ProviderConfig {

    //飞天的
    public static final String FT_SDKEY = "ftsdkey";
    //卫安达的
    public static final String WD_SDKEY = "wdsdkey";

    //---------------------------------------------
    //使用动态库的方式

    /**
     * 使用本地路径下的库
     */
    public static final int LIB_LOCAL = 1;
    /**
     * 使用电脑助手，此模式下使用电脑助手安装目录下的库
     */
    public static final int LIB_ASSISTOR = 2;

    //---------------------------------------------

    /**
     * 要加载的动态库列表
     */
    private String[] libs;

    /**
     * PKCS11规范库的名称
     */
    private String pkcs11Lib;

    /**
     * PKCS11的包装库的完整路径
     */
    private String wrapperLib;

    /**
     * 对称运算的加密算法
     */
    private MechanismConfig[] symCryptMechanism;

    /**
     * 对称密钥生成算法
     */
    private MechanismConfig[] symKeyGenMechanism;

    /**
     *    对称密钥的分类
     */
    private KeyTypeConfig[] symKeyType;

    /**
     * 此Provider要加载的动态库对应的库名称
     *
     * @return
     */
    public String getPkcs11Lib() {
        return pkcs11Lib;
    }

    public void setPkcs11Lib(String pkcs11Lib) {
        this.pkcs11Lib = pkcs11Lib;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to its elements also change
     * this config.
     */
    public String[] getLibs() {
        return libs;
    }

    public void setLibs(String[] libs) {
        this.libs = libs;
    }

    public String getWrapperLib() {
        return wrapperLib;
    }

    public void setWrapperLib(String wrapperLib) {
        this.wrapperLib = wrapperLib;
    }

    public MechanismConfig[] getSymCryptMechanism() {
        return symCryptMechanism;
    }

    public void setSymCryptMechanism(MechanismConfig[] symCryptMechanism) {
        this.symCryptMechanism = symCryptMechanism;
    }

    public MechanismConfig[] getSymKeyGenMechanism() {
        return symKeyGenMechanism;
    }

    public void setSymKeyGenMechanism(MechanismConfig[] symKeyGenMechanism) {
        this.symKeyGenMechanism = symKeyGenMechanism;
    }

    public KeyTypeConfig[] getSymKeyType() {
        return symKeyType;
    }

    public void setSymKeyType(KeyTypeConfig[] symKeyType) {
        this.symKeyType = symKeyType;
    }

    /**
     * 构造
     *
     * @param name
     * @param deviceName
     * @param version
     * @param wrapperLib
     * @param pkcs11Lib
     * @param libs
     */
    public ProviderConfigPkcs11(String name, String deviceName,
                                Version version, String wrapperLib, String pkcs11Lib, String[] libs) {
        // Leaves the three symmetric tables null, so code that reads them must handle a config
        // with no mechanism or key-type mappings.
        super(name, deviceName, version);
        this.wrapperLib = wrapperLib;
        this.pkcs11Lib = pkcs11Lib;
        this.libs = libs;
    }

    /**
     * 构造
     *
     * @param name
     * @param deviceName
     * @param version
     * @param wrapperLib
     * @param pkcs11Lib
     * @param libs
     * @param symCryptMechanism
     * @param symKeyGenMechanism
     * @param symKeyType
     */
    public ProviderConfigPkcs11(String name, String deviceName,
                                Version version, String wrapperLib, String pkcs11Lib, String[] libs,
                                MechanismConfig[] symCryptMechanism, MechanismConfig[] symKeyGenMechanism, KeyTypeConfig[] symKeyType) {
        // Every argument is stored unchanged, and null is accepted for any of them.
        super(name, deviceName, version);
        this.wrapperLib = wrapperLib;
        this.pkcs11Lib = pkcs11Lib;
        this.libs = libs;
        this.symCryptMechanism = symCryptMechanism;
        this.symKeyGenMechanism = symKeyGenMechanism;
        this.symKeyType = symKeyType;
    }

    /**<p>
     * 新建标准配置<br/>
     * </p>
     * @param type 设备类型：{@link #FT_SDKEY},{@link #WD_SDKEY}
     * @param libDir 库路径
     * @return Provider配置对象
     */
    public static ProviderConfigPkcs11 create(String type, String libDir) {
        // The type is compared with equals, so a null type throws NullPointerException. libDir is
        // joined by plain concatenation and must end with a separator, e.g. "/x/lib/" gives
        // "/x/lib/libWDPKCS11.so".
        if (type.equals(FT_SDKEY)) {
            // The provider loads this list in array order before the module and the wrapper, so
            // the module library at index 2 is also passed again later as the module path.
            String[] libs = new String[3];
            libs[0] = libDir + "libstlport.so";
            libs[1] = libDir + "libFeiTian.so";
            libs[2] = libDir + "libshuttle_p11v220.so";

            //对称加解密算法
            MechanismConfig[] configs = new MechanismConfig[6];
            // Each entry maps an algorithm/mode/padding name to the mechanism number handed to the
            // token; the numbers are used as given.
            configs[0] = new MechanismConfig("SSF33/ECB/NoPadding", 0x80000024L);
            configs[1] = new MechanismConfig("SSF33/CBC/NoPadding", 0x80000023L);
            configs[2] = new MechanismConfig("SSF33/CBC/PKCS5Padding", 0x80000025L);
            configs[3] = new MechanismConfig("SCB2/ECB/NoPadding", 0x8000002BL);
            configs[4] = new MechanismConfig("SCB2/CBC/NoPadding", 0x8000002AL);
            configs[5] = new MechanismConfig("SCB2/CBC/PKCS5Padding", 0x8000002CL);

            //对称密钥生成算法
            MechanismConfig[] configs1 = new MechanismConfig[2];
            // The key-generation and key-type tables give each algorithm name the same number.
            configs1[0] = new MechanismConfig("SSF33", 0x80000021L);
            configs1[1] = new MechanismConfig("SCB2", 0x80000028L);

            //对称密钥类型
            KeyTypeConfig[] configs2 = new KeyTypeConfig[2];
            configs2[0] = new KeyTypeConfig("SSF33", 0x80000021L);
            configs2[1] = new KeyTypeConfig("SCB2", 0x80000028L);

            // Name, device label and Version.UNKNOWN are fixed for this preset, and the wrapper is
            // taken from the same directory as the other libraries.
            ProviderConfigPkcs11 config = new ProviderConfigPkcs11("ft-sdkey",
                    "样例数字证书设备-FTSD", Version.UNKNOWN,
                    libDir + "libPKCS11wrapper.so", //wrapper所在路径
                    libDir + "libshuttle_p11v220.so", //p11 所在路径
                    libs,
                    configs,
                    configs1,
                    configs2
            );
            return config;
        } else if (type.equals(WD_SDKEY)) {
            String[] libs = new String[1];
            libs[0] = libDir + "libWDPKCS11.so";

            // This preset uses the short constructor, so its symmetric tables stay null and the
            // module library is the only one preloaded.
            ProviderConfigPkcs11 config = new ProviderConfigPkcs11("wd-sdkey",
                    "样例数字证书设备-WDSD", Version.UNKNOWN,
                    libDir + "libPKCS11wrapper.so", //wrapper所在路径
                    libDir + "libWDPKCS11.so", //p11 所在路径
                    libs    //要加载的库列表
            );
            return config;
        }
        // An unrecognised type string yields null rather than an exception.
        return null;
    }

    /**
     * 新建配置实例，按动态库来源确定库路径
     *
     * @param type 设备类型：{@link #FT_SDKEY},{@link #WD_SDKEY}
     * @param way  动态库来源{@link #LIB_LOCAL},{@link #LIB_ASSISTOR}
     * @return Provider配置对象
     */
    public static ProviderConfigPkcs11 create(String type, int way, Context context) {
        // Only the two library-source constants are handled. Any other way value returns null, and
        // an unknown type also returns null from the inner call.
        switch (way) {
            case LIB_LOCAL:
                // The directory is built from the app's package name, so context must be non-null
                // here; package a.b gives /data/data/a.b/lib/.
                return create(type, "/data/data/" + context.getPackageName() + "/lib/");
            case LIB_ASSISTOR:
                // This directory is fixed and never touches context, so context may be null for
                // this source.
                return create(type, "/data/data/com.tellafen.client.assistor/lib/");
            default:
                return null;
        }
    }

    /**
     * Accepts decimal or 0x/0X-prefixed hexadecimal, e.g. "0x1F" and "31" both give 31. A null
     * string throws NullPointerException, and malformed text throws NumberFormatException.
     */
    private static long parseLong(String s) {
        // Hex values must fit a signed long, so 0x8000000000000000 and larger throw
        // NumberFormatException; 32-bit values such as 0x80000021 fit.
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
            return Long.parseLong(s, 16);
        } else {
            return Long.parseLong(s);
        }
    }

    /**
     * 通过XML节点创建设备对象.
     *
     * @param element XML节点
     */
    public static ProviderConfigPkcs11 create(Element element)
            throws CryptoConfigException {
        // Parses the provider's own attributes, then each child section in turn. Only the wrapper
        // is required. A bad numeric attribute escapes as an unchecked NumberFormatException, not
        // as CryptoConfigException.
        String name = ConfigUtil.getAttribute(element, "name");
        String deviceName = ConfigUtil.getAttribute(element, "deviceName");
        String versionString = ConfigUtil.getAttribute(element, "version");
        Version version = Version.parse(versionString);

        // libs stays null when there is no libs element, and the provider then preloads nothing;
        // an empty libs element gives an empty array instead.
        String[] libs = null;
        Element e = null;
        // The local e is reused for every child lookup and is reassigned before each null test.
        e = ConfigUtil.childElement(element, "libs");
        if (e != null) {
            List<Element> items = ConfigUtil.childElements(e, "lib");
            // Paths keep document order, and that order becomes the load order in the provider.
            libs = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                libs[i] = ConfigUtil.getAttribute(items.get(i), "path");
            }
        }

        // A missing module element leaves pkcs11Lib null, and the provider then uses the wrapper
        // path as the module as well.
        String pkcs11Lib = null;
        e = ConfigUtil.childElement(element, "module");
        if (e != null) {
            pkcs11Lib = ConfigUtil.getAttribute(e, "path");
        }

        // The method throws here, with a detail message, before any mechanism table is parsed.
        String wrapperLib = null;
        e = ConfigUtil.childElement(element, "wrapper");
        if (e != null) {
            wrapperLib = ConfigUtil.getAttribute(e, "path");
        } else {
            //miss wrapper element
            CryptoConfigException ce = new CryptoConfigException();
            ce.setDetailMessage("miss wrapper element");
            throw ce;
        }

        // Each table follows the same pattern: a missing container gives null; otherwise there is
        // one entry per matching child, in document order, with its number read through parseLong.
        MechanismConfig[] symCryptMechanism = null;
        e = ConfigUtil.childElement(element, "symCryptMechanisms");
        if (e != null) {
            List<Element> items = ConfigUtil.childElements(e, "symCryptMechanism");
            symCryptMechanism = new MechanismConfig[items.size()];
            for (int i = 0; i < items.size(); i++) {
                String alg = ConfigUtil.getAttribute(items.get(i), "alg");
                String mechanismS = ConfigUtil.getAttribute(items.get(i), "mechanism");
                // Duplicate alg values become separate entries, because nothing here checks for
                // uniqueness.
                symCryptMechanism[i] = new MechanismConfig(alg, parseLong(mechanismS));
            }
        }

        MechanismConfig[] symKeyGenMechanism = null;
        e = ConfigUtil.childElement(element, "symKeyGenMechanisms");
        if (e != null) {
            List<Element> items = ConfigUtil.childElements(e, "symKeyGenMechanism");
            symKeyGenMechanism = new MechanismConfig[items.size()];
            for (int i = 0; i < items.size(); i++) {
                String alg = ConfigUtil.getAttribute(items.get(i), "alg");
                String mechanismS = ConfigUtil.getAttribute(items.get(i), "mechanism");
                symKeyGenMechanism[i] = new MechanismConfig(alg, parseLong(mechanismS));
            }
        }

        // Key types read the keyType attribute instead of mechanism, e.g. keyType="0x10" is stored
        // as 16.
        KeyTypeConfig[] symKeyType = null;
        e = ConfigUtil.childElement(element, "symKeyTypes");
        if (e != null) {
            List<Element> items = ConfigUtil.childElements(e, "symKeyType");
            symKeyType = new KeyTypeConfig[items.size()];
            for (int i = 0; i < items.size(); i++) {
                String alg = ConfigUtil.getAttribute(items.get(i), "alg");
                String keyTypeS = ConfigUtil.getAttribute(items.get(i), "keyType");
                symKeyType[i] = new KeyTypeConfig(alg, parseLong(keyTypeS));
            }
        }

        // Every parsed value, null or not, goes through the full constructor.
        return new ProviderConfigPkcs11(name, deviceName, version, wrapperLib, pkcs11Lib, libs, symCryptMechanism, symKeyGenMechanism, symKeyType);
    }
}
