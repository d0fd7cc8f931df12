// Stand-in helper (no vendor counterpart): the in-memory key device behind the LongMai, ZF, IIE securecore and
// Sansec SDK stand-ins. One device per SDK for the life of the process: serial, label, device auth key,
// applications with admin/user PINs and retry counts, containers with sign/exchange key pairs and certificates,
// and files. A fresh device holds no application; SDK calls (or a test's own setup) create them.
package com.zf.softtoken;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org2.bouncycastle.math.ec.ECPoint;

public class SoftToken {
    private static final Map<String, SoftToken> TOKENS = new HashMap<String, SoftToken>();

    public final String serial;
    public byte[] label;
    /** Device authentication key (the usual factory default until changed). */
    public byte[] authKey = "1234567812345678".getBytes();
    /** Last random bytes handed out, the challenge of a device authentication. */
    public byte[] challenge;
    public boolean authenticated;
    public final Map<String, App> apps = new LinkedHashMap<String, App>();

    private SoftToken(String serial) {
        this.serial = serial;
        this.label = serial.getBytes();
    }

    /** The one device of the named SDK. */
    public static synchronized SoftToken of(String sdk) {
        SoftToken t = TOKENS.get(sdk);
        if (t == null) {
            t = new SoftToken(String.format("%016X", Soft.RND.nextLong() & Long.MAX_VALUE));
            TOKENS.put(sdk, t);
        }
        return t;
    }

    /** Creates an application; null if one of that name exists. */
    public App createApp(String name, String adminPin, int adminRetry, String userPin, int userRetry) {
        if (apps.containsKey(name)) {
            return null;
        }
        App a = new App(name, new Pin(adminPin, adminRetry), new Pin(userPin, userRetry));
        apps.put(name, a);
        return a;
    }

    public static class Pin {
        public String value;
        public final int max;
        public int left;

        public Pin(String value, int max) {
            this.value = value;
            this.max = max <= 0 ? 10 : max;
            this.left = this.max;
        }

        public boolean locked() {
            return left <= 0;
        }

        /** Checks the PIN: a match resets the count, a miss counts down; a locked PIN never matches. */
        public boolean verify(String pin) {
            if (locked()) {
                return false;
            }
            if (value.equals(pin)) {
                left = max;
                return true;
            }
            left--;
            return false;
        }
    }

    public static class App {
        public final String name;
        public final Pin admin, user;
        public boolean userIn, adminIn;
        public final Map<String, Container> containers = new LinkedHashMap<String, Container>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, long[]> rights = new HashMap<String, long[]>();

        App(String name, Pin admin, Pin user) {
            this.name = name;
            this.admin = admin;
            this.user = user;
        }

        public void logout() {
            userIn = false;
            adminIn = false;
        }
    }

    public static class Container {
        public final String name;
        public Key sign, exch;
        public byte[] signCert, exchCert;

        public Container(String name) {
            this.name = name;
        }

        public Key key(boolean signKey) {
            return signKey ? sign : exch;
        }

        public byte[] cert(boolean signKey) {
            return signKey ? signCert : exchCert;
        }

        /** 0 empty, 1 RSA, 2 SM2 (by the first key present). */
        public int type() {
            Key k = sign != null ? sign : exch;
            return k == null ? 0 : k.rsa != null ? 1 : 2;
        }
    }

    /** A key pair: RSA (rsa) or SM2 (d, q). */
    public static class Key {
        public KeyPair rsa;
        public BigInteger d;
        public ECPoint q;

        public static Key rsa(KeyPair kp) {
            Key k = new Key();
            k.rsa = kp;
            return k;
        }

        public static Key sm2(BigInteger d) {
            Key k = new Key();
            k.d = d;
            k.q = Soft.sm2Public(d);
            return k;
        }

        public RSAPublicKey rsaPublic() {
            return (RSAPublicKey) rsa.getPublic();
        }

        public java.security.interfaces.RSAPrivateKey rsaPrivate() {
            return (java.security.interfaces.RSAPrivateKey) rsa.getPrivate();
        }

        /** SKF public key blob: RSA 268 bytes (AlgID, BitLen, Modulus[256], Exponent[4]); SM2 132 bytes (BitLen, X[64], Y[64]). */
        public byte[] blob() {
            if (rsa != null) {
                RSAPublicKey p = rsaPublic();
                return Soft.cat(Soft.le32(0x00010000), Soft.le32(p.getModulus().bitLength()),
                        Soft.fixed(p.getModulus(), 256), Soft.fixed(p.getPublicExponent(), 4));
            }
            return Soft.cat(Soft.le32(256), Soft.fixed(q.getX().toBigInteger(), 64), Soft.fixed(q.getY().toBigInteger(), 64));
        }

        public int bytes() {
            return rsa != null ? (rsaPublic().getModulus().bitLength() + 7) / 8 : 32;
        }
    }
}
