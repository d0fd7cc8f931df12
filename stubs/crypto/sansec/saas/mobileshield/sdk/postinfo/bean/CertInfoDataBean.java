// Stand-in for the Sansec SaaS mobile shield SDK certificate bean (sansec...postinfo.bean.CertInfoDataBean):
// a user's recorded sign certificate, encryption certificate and enveloped encryption private key.
package sansec.saas.mobileshield.sdk.postinfo.bean;

public class CertInfoDataBean {
    public Info info = new Info();

    public static class Info {
        public String signCert, encCert, encPrivate;
    }
}
