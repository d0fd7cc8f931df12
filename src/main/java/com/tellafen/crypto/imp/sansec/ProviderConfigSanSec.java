/*
 * Carries a SanSec provider's settings: the base name, device name and version, plus a company ID
 * and secret key, built either by the constructor or by create from an XML DOM element.
 */
package com.tellafen.crypto.imp.sansec;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigSanSec extends ProviderConfig{

    private String companyID;

    private String secretKey;


    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public ProviderConfigSanSec(String name, String deviceName, Version version, String companyID, String secretKey){
        super(name, deviceName, version);

        this.companyID = companyID;
        this.secretKey = secretKey;
    }

    /**
     * Reads name, deviceName and version from the element itself, but companyID and secretKey from
     * its child named default, so the XML must nest those two values one level down; the version
     * text is turned into a Version by Version.parse.
     */
    public static ProviderConfigSanSec create(Element e) throws CryptoConfigException {
        String name = ConfigUtil.getAttribute(e, "name");
        String deviceName = ConfigUtil.getAttribute(e, "deviceName");
        String sversion = ConfigUtil.getAttribute(e, "version");
        Version version = Version.parse(sversion);

        Element subE = ConfigUtil.childElement(e, "default");
        String companyID = ConfigUtil.getAttribute(subE,"companyID");
        String secretKey = ConfigUtil.getAttribute(subE,"secretKey");

        return new ProviderConfigSanSec(name, deviceName, version, companyID, secretKey);
    }
}
