/*
 * Signs and verifies with SM2 over an SM3 digest, as a DSABase whose digest, signer and DER
 * encoder are fixed in the constructor. Initialising with either key computes Z from the user id,
 * the curve coefficients, the base point and the public point. It then resets the shared digest
 * and feeds Z into it before any message bytes. engineSign and engineVerify run DSABase's path and
 * then feed Z in again, so the next message on the same object is also hashed after Z.
 */
package com.tellafen.ext.signature.sm2;

import com.tellafen.ext.digest.sm3.SM3Engine;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x9.X9IntegerConverter;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.ECPublicKeyParameters;
import org2.bouncycastle.crypto.params.ParametersWithRandom;
import org2.bouncycastle.jce.provider.DSABase;
import org2.bouncycastle.jce.provider.DSAEncoder;
import org2.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org2.bouncycastle.math.ec.ECPoint;

/**
 * SM2 signature over SM3 (GB/T 32918.2): the digest is SM3(Z || M), where Z hashes the default user
 * id, the curve and the public key. The signature is DER SEQUENCE { INTEGER r, INTEGER s }.
 * Initialising loads Z into the digest, and it is loaded again after each sign or verify.
 */
public class SM3WithSM2Signature extends DSABase {
    /**
     * Sixteen ASCII digits, so the bit length hashed into Z is 16 * 8 = 128.
     */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /**
     * The Z of the key last passed to an init method, getDigestSize() bytes long; it is null until
     * one of them has run.
     */
    private byte[] z;

    /**
     * The SM3Engine and signer passed here are the inherited digest and signer fields used by the
     * methods below.
     */
    public SM3WithSM2Signature() {
        super(new SM3Engine(), new SM2DefaultSigner(), new DEREncoder());
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Q comes straight from the public key; loadZ runs before the signer is initialised, and
        // its reset drops any bytes fed before this call.
        ECPublicKeyParameters param = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);
        loadZ(param.getParameters(), param.getQ());
        signer.init(false, param);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        ECPrivateKeyParameters param = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(privateKey);
        // A private key holds only d, so Q is rebuilt as d·G; this gives the same Z that a
        // verifier derives from the matching public key.
        loadZ(param.getParameters(), param.getParameters().getG().multiply(param.getD()));
        // The key is wrapped in ParametersWithRandom only when a random is given; otherwise the
        // signer receives the bare key parameters.
        signer.init(true, random != null ? new ParametersWithRandom(param, random) : param);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            return super.engineSign();
        } finally {
            // Feeds Z in the finally block, so it is fed even when signing throws.
            digest.update(z, 0, z.length);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            return super.engineVerify(sigBytes);
        } finally {
            // Verify resets before feeding Z again, so bytes of the message just checked cannot
            // leak into the next one.
            digest.reset();
            digest.update(z, 0, z.length);
        }
    }

    /**
     * Hashes ENTL || ID || a || b || xG || yG || xQ || yQ with a fresh SM3. Each value is written
     * big-endian in exactly len bytes, so a coordinate with leading zero bytes still takes its
     * full width.
     */
    private void loadZ(ECDomainParameters ec, ECPoint q) {
        X9IntegerConverter conv = new X9IntegerConverter();
        int len = conv.getByteLength(ec.getCurve());
        SM3Engine zDigest = new SM3Engine();
        int bits = DEFAULT_USER_ID.length * 8;
        // ENTL is the id length in bits as two big-endian bytes: 128 gives 0x00 and then 0x80.
        zDigest.update((byte) (bits >> 8));
        zDigest.update((byte) bits);
        zDigest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        BigInteger[] values = {ec.getCurve().getA().toBigInteger(), ec.getCurve().getB().toBigInteger(),
                ec.getG().getX().toBigInteger(), ec.getG().getY().toBigInteger(),
                q.getX().toBigInteger(), q.getY().toBigInteger()};
        for (BigInteger v : values) {
            byte[] b = conv.integerToBytes(v, len);
            zDigest.update(b, 0, b.length);
        }
        z = new byte[zDigest.getDigestSize()];
        zDigest.doFinal(z, 0);
        // After the reset, Z is the first input of the shared digest.
        digest.reset();
        digest.update(z, 0, z.length);
    }

    /**
     * Encodes r and s as the two INTEGERs of a DER SEQUENCE. decode casts the input, so an
     * encoding that is not a sequence of integers throws ClassCastException instead of
     * IOException.
     */
    private static class DEREncoder implements DSAEncoder {
        public byte[] encode(BigInteger r, BigInteger s) throws IOException {
            return new DERSequence(new ASN1Encodable[]{new DERInteger(r), new DERInteger(s)}).getDEREncoded();
        }

        public BigInteger[] decode(byte[] encoding) throws IOException {
            ASN1Sequence s = (ASN1Sequence) ASN1Object.fromByteArray(encoding);
            // r and s are unsigned: some signers drop the leading zero byte of a value whose top bit is set
            return new BigInteger[]{((DERInteger) s.getObjectAt(0)).getPositiveValue(),
                    ((DERInteger) s.getObjectAt(1)).getPositiveValue()};
        }
    }
}
