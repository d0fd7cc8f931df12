/*
 * Builds and reads CMS (PKCS#7) messages with Bouncy Castle. envelop encrypts data for
 * Base64-encoded recipient certificates, and unenvelop decrypts the entry matching a Cert. sign
 * makes attached signed data with the Cert as signer, and verifySign checks each signer against
 * certificates carried inside the message. signAndEnvelop signs and then envelops, and
 * unenvelopAndVerify undoes the two steps in reverse order, so the signed data is the envelope's
 * content.
 */
package com.tellafen.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org2.bouncycastle.asn1.ASN1InputStream;
import org2.bouncycastle.asn1.cms.ContentInfo;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSEnvelopedData;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.cms.CMSSignedDataParser;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.RecipientInformationStore;
import org2.bouncycastle.cms.SignerInfoGenerator;
import org2.bouncycastle.cms.SignerInformation;
import org2.bouncycastle.cms.SignerInformationStore;
import org2.bouncycastle.cms.tellafen.TellafenKeyTransEnvelopedRecipient;
import org2.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.operator.DigestCalculatorProvider;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org2.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org2.bouncycastle.util.encoders.Base64;

public class Pkcs7 {
    
    /**
     * Provider name passed to the JCA getInstance calls, which throw NoSuchProviderException
     * unless a provider is registered under this name.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

    public static byte[] envelop(byte[] data, List<String> certList) throws CMSException, OperatorCreationException, IOException, 
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        
        // An empty list yields null instead of an envelope with no recipients.
        if(certList.size() < 1) return null;
        
        CMSEnvelopedDataGenerator oCMSEnvDataGen = new CMSEnvelopedDataGenerator();
        
        //添加接收者
        for(String cert: certList){
            
            // Each string must decode from Base64 to an encoded X.509 certificate; a bad entry
            // throws, and no envelope is returned.
            ByteArrayInputStream bIn =new ByteArrayInputStream(Base64.decode(cert));
            CertificateFactory certFac = CertificateFactory.getInstance("X.509", BC);  
            X509Certificate cCert = (X509Certificate)certFac.generateCertificate(bIn);
            bIn.close();
            
            // Each certificate becomes a separate key-transport recipient, so the holder of any
            // one of them can open the envelope.
            oCMSEnvDataGen.addKeyTransRecipient(cCert);        
        }
        
        CMSProcessableByteArray oCMSProAB = new CMSProcessableByteArray(data);
        
        // The content is encrypted once under a triple-DES CBC content key, and that key is
        // wrapped for each recipient.
        CMSEnvelopedData oCMSEnvData = oCMSEnvDataGen.generate(oCMSProAB, CMSEnvelopedDataGenerator.DES_EDE3_CBC, BC);
        
        return oCMSEnvData.getEncoded();
    }
    
    public static byte[] unenvelop(byte[] envelopedData, Cert cert) throws Exception, CMSException {
        
        ByteArrayInputStream baIn = new ByteArrayInputStream(envelopedData);
        ASN1InputStream inputStream = new ASN1InputStream(baIn);
        // Reads a single ASN.1 object, which must be a ContentInfo; any bytes after it are not
        // read.
        ContentInfo contentInfo = ContentInfo.getInstance(inputStream.readObject());

        CMSEnvelopedData oCMSEnvData = new CMSEnvelopedData(contentInfo);
        RecipientInformationStore recipientInfoStore =  oCMSEnvData.getRecipientInfos();
        Iterator iterator = recipientInfoStore.getRecipients().iterator();
        
        while (iterator.hasNext()) {
            RecipientInformation oRecipientInfo = (RecipientInformation) iterator.next();
            // 查找匹配的证书的条目
            if (!oRecipientInfo.getRID().match(new X509CertificateHolder(cert.getX509Certificate().getEncoded()))) {
                continue;
            }
            
            // 对匹配的条目解密
            byte[] Content = oRecipientInfo.getContent(new TellafenKeyTransEnvelopedRecipient(cert, BC));
            return Content;
        }
        
        // Reached when no entry matches cert.
        return null;
    }
	
	public static byte[] sign(byte[] data, Cert cert) throws InvalidAlgorithmParameterException,
	        NoSuchAlgorithmException, NoSuchProviderException,
	        OperatorCreationException, CertificateEncodingException, CertStoreException, CMSException, IOException {
        List<Certificate> certList = new ArrayList<Certificate>();  
        CMSProcessableByteArray capData = new CMSProcessableByteArray(data);  
        certList.add(cert.getX509Certificate());  
        // The store holds only the signer's certificate, which is embedded in the output so
        // verifySign can find it there.
        CertStore  certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");  
        
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator(); 
        
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        TellafenContentSignerBuilder cb = new TellafenContentSignerBuilder();
        // Digest calculators come from the provider, the signature comes from the content signer
        // that cb builds from cert, and the certificate identifies the signer.
        SignerInfoGenerator sigGen = new JcaSignerInfoGeneratorBuilder(dcp).build(cb.build(cert), cert.getX509Certificate());
        
        gen.addSignerInfoGenerator(sigGen);        
        gen.addCertificatesAndCRLs(certs);
        
        // Passing true encapsulates the data, so the output carries the content along with the
        // signature.
        CMSSignedData sd = gen.generate(capData, true, "BC");
        
        return sd.getEncoded();
	}
	
	public static boolean verifySign(byte[] signedDataByte) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, CMSException, Exception, CertStoreException {
	    ByteArrayInputStream signeddata = new ByteArrayInputStream(signedDataByte);
        ASN1InputStream inputStream = new ASN1InputStream(signeddata);
        ContentInfo contentInfo = ContentInfo.getInstance(inputStream.readObject());

	    CMSSignedData signedData = new CMSSignedData(contentInfo);
	    // Signer certificates are looked up among those embedded in the message itself.
	    CertStore certs = signedData.getCertificatesAndCRLs("Collection", BC);
	    CMSSignedDataParser oCmsSignedDataParser = new CMSSignedDataParser(signedDataByte);
        oCmsSignedDataParser.getSignedContent().getContentStream().read(new byte[signedDataByte.length]);
	    SignerInformationStore signers = signedData.getSignerInfos();
	    Collection signerList = signers.getSigners();
	    Iterator i = signerList.iterator();
	    
	    //验证所有签名者的签名
	    while(i.hasNext())   {  
	        SignerInformation signer = (SignerInformation)i.next();  
	        Collection certsCollection = certs.getCertificates(signer.getSID());  
	        Iterator cert_it = certsCollection.iterator();  
	        // The first certificate matching the signer id is used; if none matches, next() throws
	        // NoSuchElementException.
	        X509Certificate cert = (X509Certificate)cert_it.next();  
	        signer.getSID();  
	          
	        //验证签名    
	        if(!signer.verify(cert.getPublicKey(), "BC"))   {  
	            return false;  
	        }
	    }
	    
	    return true;
	}
	
	public static byte[] signAndEnvelop(byte[] data, Cert cert, List<String> certList) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, 
	        OperatorCreationException, CertStoreException, CMSException, IOException, CertificateException {
        // Signing first places the signature and the signer's certificate inside the encrypted
        // content.
        data = Pkcs7.sign(data, cert);
        
        data = Pkcs7.envelop(data, certList);
        
        return data;
	}
	
	public static boolean unenvelopAndVerify(byte[] data, Cert cert) throws CMSException, Exception {
        // Only the verdict is returned; the content itself has to be obtained with unenvelop.
        byte[] resultData= Pkcs7.unenvelop(data, cert);
        
        return verifySign(resultData);
	}
}
