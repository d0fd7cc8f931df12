/*
 * Produces certificate request bytes from a key container. For RSA containers it builds a real
 * PKCS#10 request over the given subject, optionally with an extension-request attribute, signed
 * through the container. For other key types it builds no PKCS#10 structure. The two container
 * classes checked by name yield a 132-byte raw public-key blob, and any other container's
 * public-key bytes are stored as they are. generate must run before getPKCS10 or getPKCS10B64, or
 * the stored bytes are null.
 */
package com.tellafen.crypto.enroll.server.request;

import android.util.Base64;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.imp.file.ContainerFile;
import com.tellafen.crypto.imp.sansec.ContainerSanSec;
import com.tellafen.crypto.util.Convertor;

import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JDKKeyFactory;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class PKCS10CertRequest implements CertRequest {

    /**
     * Set only by generate; holds either a DER PKCS#10 request or, for non-RSA keys, a raw or
     * container-supplied public-key blob.
     */
    private byte[] pkcs10;
    private String signAlg;
    private X500Principal subject;
    /**
     * Raw parallel Vectors of extension OIDs and values, passed together to X509Extensions; both
     * must be non-null for the attribute to be added.
     */
    private Vector attributeOids;
    private Vector attributeValues;

    /**
     * The string is parsed as an X.500 distinguished name by X500Principal, which throws on a
     * malformed name before generate is ever called.
     */
    public PKCS10CertRequest(String signAlg,String subject,Vector oids,Vector values){
        this.signAlg = signAlg;
        this.subject = new X500Principal(subject);
        this.attributeOids = oids;
        this.attributeValues = values;
    }

    public PKCS10CertRequest(String signAlg,X500Principal subject,Vector oids,Vector values){
        this.signAlg = signAlg;
        this.subject = subject;
        this.attributeOids = oids;
        this.attributeValues = values;
    }

    @Override
    public void generate(Container container) throws CertRequestGenerateException {
        try{
            // These bytes are read as DER SubjectPublicKeyInfo for RSA and ContainerFile, but as
            // concatenated 32-byte coordinates for ContainerSanSec.
            byte[] publicKey = container.getPubKey(true);
            // Exact string match; any other type, including null, takes the non-RSA path.
            if ("RSA".equals(container.getType())){

                // The subject is re-encoded through its DER form into the library's X500Name.
                PKCS10CertificationRequestBuilder requestBuilder =
                        new PKCS10CertificationRequestBuilder(
                                X500Name.getInstance(this.subject.getEncoded()),
                                SubjectPublicKeyInfo.getInstance(publicKey));

                if (attributeOids != null && attributeValues != null){
                    requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                            new X509Extensions(attributeOids,attributeValues));
                }
                // The content signer is built from the container itself, so the signature is
                // produced through it.
                TellafenContentSignerBuilder signerBuilder = new TellafenContentSignerBuilder();
                pkcs10 = requestBuilder.build(signerBuilder.build(container)).getEncoded();
            }else {
                // Raw key layout: 4-byte bit length, then X and Y right-aligned in 64-byte slots
                if (container instanceof ContainerFile) {
                    // Decodes the DER key to reach the curve point's affine coordinates.
                    JCEECPublicKey publicKey1 = (JCEECPublicKey) JDKKeyFactory.createPublicKeyFromDERStream(publicKey);
                    // BigInteger.toByteArray gives minimal two's complement, so a coordinate can
                    // be shorter than 32 bytes or gain a leading zero byte (33 bytes) when its top
                    // bit is set; right-aligning it in a 64-byte slot absorbs both.
                    byte[] x = publicKey1.getQ().getX().toBigInteger().toByteArray();
                    byte[] y = publicKey1.getQ().getY().toBigInteger().toByteArray();
                    // 68 is the 4-byte header plus the 64-byte X slot; with the Y slot the total
                    // is 132 bytes.
                    this.pkcs10 = new byte[68 + 64];
                    // The header is the int 256 as produced by Convertor.intToByte, whose byte
                    // order decides the layout of these 4 bytes.
                    System.arraycopy(Convertor.intToByte(256), 0, pkcs10, 0, 4);
                    // Example: a 32-byte x lands at offsets 36..67, and offsets 4..35 stay zero.
                    System.arraycopy(x, 0, pkcs10, 68 - x.length, x.length);
                    // Right-aligns y within offsets 68..131; a 32-byte y starts at offset 100.
                    System.arraycopy(y, 0, pkcs10, 132 - y.length, y.length);
                }else if(container instanceof ContainerSanSec){
                    // Takes the first 64 bytes as X then Y, 32 each; a shorter key throws
                    // ArrayIndexOutOfBoundsException, which is wrapped below.
                    byte[] x = subBytes(publicKey,0,32);
                    byte[] y = subBytes(publicKey,32,32);
                    pkcs10 = new byte[68 + 64];
                    System.arraycopy(Convertor.intToByte(256), 0, pkcs10, 0, 4);
                    System.arraycopy(x, 0, pkcs10, 68 - x.length, x.length);
                    System.arraycopy(y, 0, pkcs10, 132 - y.length, y.length);
                } else {
                    // The bytes pass through unchanged, whatever their format.
                    pkcs10 = publicKey;
                }
            }
        }catch (Exception e){
            // Every failure, checked or unchecked, surfaces as CertRequestGenerateException with
            // the original as its cause.
            throw new CertRequestGenerateException(e);
        }
    }

    /**
     * Indexes src directly, so begin+count beyond src.length throws; for example, (src, 32, 32)
     * copies src[32..63].
     */
    public static byte[] subBytes(byte[] src,int begin,int count) {
        byte[] bs=new byte[count];
        for (int i=begin; i<begin+count; i++) bs[i-begin]=src[i]; return bs;
    }

    /**
     * Returns the internal array itself, or null before generate.
     */
    public byte[] getPKCS10(){
        return this.pkcs10;
    }

    /**
     * NO_WRAP keeps the Base64 output on one line with no line breaks.
     */
    public String getPKCS10B64(){
        return Base64.encodeToString(this.pkcs10,Base64.NO_WRAP);
    }

}
