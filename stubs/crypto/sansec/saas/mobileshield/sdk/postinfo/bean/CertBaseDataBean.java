// Stand-in for the Sansec SaaS mobile shield SDK certificate summary bean (sansec...postinfo.bean.CertBaseDataBean).
package sansec.saas.mobileshield.sdk.postinfo.bean;

public class CertBaseDataBean {
    public String signCert;
}
