// Stand-in for the IAIK PKCS#11 wrapper session (iaik.pkcs.pkcs11.Session, 1.2 API) on the soft token: login with
// PIN retry counts, object search/create/destroy/modify, key and key pair generation, random bytes, DES/3DES/AES
// (ECB, CBC, CBC with PKCS padding), RSA PKCS#1 v1.5 encryption/decryption and SHA1withRSA / RSA PKCS signing.
// Private objects are visible only while the user is logged in; sensitive or unextractable key parts are not read out.
package iaik.pkcs.pkcs11;

import com.zf.softtoken.Soft;
import com.zf.softtoken.SoftToken;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.crypto.BufferedBlockCipher;

public class Session implements PKCS11Constants {
    public interface UserType {
        boolean SO = true;
        boolean USER = false;
    }

    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final long[] HIDDEN_PRIVATE = {CKA_PRIVATE_EXPONENT, CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT};
    private static long nextHandle = 1;

    private final Token token;
    private final boolean rw;
    private final long handle;
    private boolean closed;
    private final List<Long> sessionObjects = new ArrayList<Long>();
    private List<Long> found;
    private Operation op;

    /** An active encrypt (0), decrypt (1) or sign (2) operation. */
    private static class Operation {
        int kind;
        long mechanism;
        Map<Long, Object> key;
        BufferedBlockCipher cipher;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    Session(Token token, boolean rw) {
        this.token = token;
        this.rw = rw;
        synchronized (Session.class) {
            this.handle = nextHandle++;
        }
    }

    private static PKCS11Exception error(long code) {
        return new PKCS11Exception(code);
    }

    /**
     * A call on a closed session fails with CKR_SESSION_CLOSED here, while a PKCS#11 module
     * answers a session handle that is no longer open with CKR_SESSION_HANDLE_INVALID.
     */
    private void open() throws TokenException {
        if (closed) {
            throw error(CKR_SESSION_CLOSED);
        }
    }

    private boolean userIn() {
        return token.login == 1;
    }

    public long getSessionHandle() {
        return handle;
    }

    public Token getToken() {
        return token;
    }

    public void closeSession() throws TokenException {
        open();
        drop();
    }

    void drop() {
        synchronized (token) {
            for (Long h : sessionObjects) {
                token.objects.remove(h);
            }
        }
        sessionObjects.clear();
        closed = true;
        token.closed(this);
    }

    // ---------------------------------------------------------------- PINs

    public void login(boolean userType, char[] pin) throws TokenException {
        open();
        // An SO login here does not check whether read-only sessions are open, while PKCS#11
        // refuses it with CKR_SESSION_READ_ONLY_EXISTS in that case.
        synchronized (token) {
            if (token.login != 0) {
                throw error(token.login == (userType ? 2 : 1) ? CKR_USER_ALREADY_LOGGED_IN : CKR_USER_ANOTHER_ALREADY_LOGGED_IN);
            }
            SoftToken.Pin p = userType ? token.so : token.user;
            if (p == null) {
                throw error(userType ? CKR_GENERAL_ERROR : CKR_USER_PIN_NOT_INITIALIZED);
            }
            if (!p.verify(new String(pin))) {
                throw error(p.locked() ? CKR_PIN_LOCKED : CKR_PIN_INCORRECT);
            }
            token.login = userType ? 2 : 1;
        }
    }

    public void logout() throws TokenException {
        open();
        synchronized (token) {
            if (token.login == 0) {
                throw error(CKR_USER_NOT_LOGGED_IN);
            }
            token.login = 0;
        }
    }

    /** Changes the PIN of the logged-in SO, otherwise the user PIN. */
    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        open();
        if (!rw) {
            throw error(CKR_SESSION_READ_ONLY);
        }
        synchronized (token) {
            SoftToken.Pin p = token.login == 2 ? token.so : token.user;
            if (p == null) {
                throw error(CKR_USER_PIN_NOT_INITIALIZED);
            }
            if (!p.verify(new String(oldPin))) {
                throw error(p.locked() ? CKR_PIN_LOCKED : CKR_PIN_INCORRECT);
            }
            Token.checkPinLength(new String(newPin));
            p.value = new String(newPin);
        }
    }

    /** The SO sets (or resets) the user PIN. */
    public void initPIN(char[] pin) throws TokenException {
        open();
        // Only the SO login is checked here, not that this session is read-write, while PKCS#11
        // allows C_InitPIN only in a read-write SO session.
        synchronized (token) {
            if (token.login != 2) {
                throw error(CKR_USER_NOT_LOGGED_IN);
            }
            Token.checkPinLength(new String(pin));
            token.user = new SoftToken.Pin(new String(pin), Token.RETRY);
        }
    }

    // ---------------------------------------------------------------- objects

    /** The attributes of a visible object, or CKR_OBJECT_HANDLE_INVALID. */
    private Map<Long, Object> object(long h) throws TokenException {
        open();
        Map<Long, Object> o = token.objects.get(h);
        if (o == null || (!userIn() && Boolean.TRUE.equals(o.get(CKA_PRIVATE)))) {
            throw error(CKR_OBJECT_HANDLE_INVALID);
        }
        return o;
    }

    private static boolean hides(Map<Long, Object> o, long type) {
        boolean secret = Boolean.TRUE.equals(o.get(CKA_SENSITIVE)) || Boolean.FALSE.equals(o.get(CKA_EXTRACTABLE));
        if (!secret) {
            return false;
        }
        long cls = (Long) o.get(CKA_CLASS);
        if (cls == CKO_SECRET_KEY) {
            return type == CKA_VALUE;
        }
        if (cls == CKO_PRIVATE_KEY) {
            for (long t : HIDDEN_PRIVATE) {
                if (t == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads one attribute of a token object (a copy; null when absent or withheld as sensitive). */
    public Object readAttribute(long objectHandle, long type) throws TokenException {
        synchronized (token) {
            Map<Long, Object> o = object(objectHandle);
            Object v = o.get(type);
            if (v == null || hides(o, type)) {
                return null;
            }
            return v instanceof byte[] ? ((byte[]) v).clone() : v instanceof char[] ? ((char[]) v).clone() : v;
        }
    }

    private static Map<Long, Object> values(iaik.pkcs.pkcs11.objects.Object template) {
        Map<Long, Object> m = new HashMap<Long, Object>();
        if (template != null) {
            for (Attribute a : template.getAttributeTable().values()) {
                if (a.isPresent()) {
                    Object v = a.getValue();
                    m.put(a.getType(), v instanceof byte[] ? ((byte[]) v).clone() : v instanceof char[] ? ((char[]) v).clone() : v);
                }
            }
        }
        return m;
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        open();
        if (found != null) {
            throw error(CKR_OPERATION_ACTIVE);
        }
        found = token.find(values(template), userIn());
    }

    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxCount) throws TokenException {
        open();
        if (found == null) {
            throw error(CKR_OPERATION_NOT_INITIALIZED);
        }
        int n = Math.min(maxCount, found.size());
        iaik.pkcs.pkcs11.objects.Object[] r = new iaik.pkcs.pkcs11.objects.Object[n];
        for (int i = 0; i < n; i++) {
            r[i] = iaik.pkcs.pkcs11.objects.Object.getInstance(this, found.remove(0));
        }
        return r;
    }

    public void findObjectsFinal() throws TokenException {
        open();
        if (found == null) {
            throw error(CKR_OPERATION_NOT_INITIALIZED);
        }
        found = null;
    }

    /** Stores an object; private objects need the user, token objects a read-write session. */
    private long store(Map<Long, Object> m) throws TokenException {
        open();
        if (!m.containsKey(CKA_CLASS)) {
            throw error(CKR_TEMPLATE_INCOMPLETE);
        }
        long cls = (Long) m.get(CKA_CLASS);
        if (!m.containsKey(CKA_TOKEN)) {
            m.put(CKA_TOKEN, Boolean.FALSE);
        }
        if (!m.containsKey(CKA_PRIVATE)) {
            m.put(CKA_PRIVATE, cls == CKO_PRIVATE_KEY || cls == CKO_SECRET_KEY);
        }
        if (!m.containsKey(CKA_MODIFIABLE)) {
            m.put(CKA_MODIFIABLE, Boolean.TRUE);
        }
        if (Boolean.TRUE.equals(m.get(CKA_TOKEN)) && !rw) {
            throw error(CKR_SESSION_READ_ONLY);
        }
        if (Boolean.TRUE.equals(m.get(CKA_PRIVATE)) && !userIn()) {
            throw error(CKR_USER_NOT_LOGGED_IN);
        }
        if (m.get(CKA_VALUE) instanceof byte[] && cls == CKO_SECRET_KEY) {
            m.put(CKA_VALUE_LEN, (long) ((byte[]) m.get(CKA_VALUE)).length);
        }
        if (m.get(CKA_MODULUS) instanceof byte[] && cls == CKO_PUBLIC_KEY) {
            m.put(CKA_MODULUS_BITS, (long) Soft.num((byte[]) m.get(CKA_MODULUS)).bitLength());
        }
        long h = token.add(m);
        if (!Boolean.TRUE.equals(m.get(CKA_TOKEN))) {
            sessionObjects.add(h);
        }
        return h;
    }

    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, store(values(template)));
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        Map<Long, Object> o = object(object.getObjectHandle());
        if (Boolean.TRUE.equals(o.get(CKA_TOKEN)) && !rw) {
            throw error(CKR_SESSION_READ_ONLY);
        }
        token.objects.remove(object.getObjectHandle());
        sessionObjects.remove(object.getObjectHandle());
    }

    /** Copies the present attributes of the template to the object; class and key type cannot change. */
    public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        Map<Long, Object> o = object(object.getObjectHandle());
        Map<Long, Object> t = values(template);
        if (Boolean.FALSE.equals(o.get(CKA_MODIFIABLE))) {
            throw error(CKR_ATTRIBUTE_READ_ONLY);
        }
        // Every other attribute may be overwritten here, so CKA_SENSITIVE can go back to false or
        // CKA_EXTRACTABLE to true, after which hides no longer withholds the key parts; PKCS#11
        // lets CKA_SENSITIVE only become true and CKA_EXTRACTABLE only become false.
        for (long fixed : new long[]{CKA_CLASS, CKA_KEY_TYPE}) {
            if (t.containsKey(fixed) && !t.get(fixed).equals(o.get(fixed))) {
                throw error(CKR_ATTRIBUTE_READ_ONLY);
            }
        }
        synchronized (token) {
            o.putAll(t);
        }
    }

    // ---------------------------------------------------------------- key generation, random

    public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        Map<Long, Object> m = values(template);
        long code = mechanism.getMechanismCode();
        int len;
        long type;
        if (code == CKM_DES_KEY_GEN) {
            len = 8;
            type = CKK_DES;
        } else if (code == CKM_DES3_KEY_GEN) {
            len = 24;
            type = CKK_DES3;
        } else if (code == CKM_AES_KEY_GEN) {
            // A missing CKA_VALUE_LEN gives a 16-byte AES key here, while PKCS#11 takes the length
            // for CKM_AES_KEY_GEN from the template and fails with CKR_TEMPLATE_INCOMPLETE without
            // it.
            Object vl = m.get(CKA_VALUE_LEN);
            len = vl == null ? 16 : (int) (long) (Long) vl;
            type = CKK_AES;
            if (len != 16 && len != 24 && len != 32) {
                throw error(CKR_TEMPLATE_INCOMPLETE);
            }
        } else {
            throw error(CKR_MECHANISM_INVALID);
        }
        if (m.containsKey(CKA_KEY_TYPE) && (Long) m.get(CKA_KEY_TYPE) != type) {
            throw error(CKR_KEY_TYPE_INCONSISTENT);
        }
        m.put(CKA_CLASS, CKO_SECRET_KEY);
        m.put(CKA_KEY_TYPE, type);
        // The DES and DES3 key values are plain random bytes here, while PKCS#11 DES key
        // generation sets the parity bit of each key byte.
        m.put(CKA_VALUE, Soft.random(len));
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, store(m));
    }

    public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
                                   iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        if (mechanism.getMechanismCode() != CKM_RSA_PKCS_KEY_PAIR_GEN) {
            throw error(CKR_MECHANISM_INVALID);
        }
        Map<Long, Object> pub = values(publicKeyTemplate), priv = values(privateKeyTemplate);
        Object bits = pub.get(CKA_MODULUS_BITS);
        if (bits == null || (Long) bits < 512 || (Long) bits > 4096) {
            throw error(CKR_TEMPLATE_INCOMPLETE);
        }
        BigInteger e = pub.get(CKA_PUBLIC_EXPONENT) instanceof byte[] ? Soft.num((byte[]) pub.get(CKA_PUBLIC_EXPONENT)) : RSAKeyGenParameterSpec.F4;
        RSAPrivateCrtKey k;
        try {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec((int) (long) (Long) bits, e), Soft.RND);
            k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        } catch (Exception ex) {
            throw error(CKR_GENERAL_ERROR);
        }
        pub.put(CKA_CLASS, CKO_PUBLIC_KEY);
        pub.put(CKA_KEY_TYPE, CKK_RSA);
        // toByteArray adds a zero sign byte when the top bit is set, as it is for a generated
        // modulus, so a 2048-bit modulus is stored and read back as 257 bytes; PKCS#11 big
        // integers are unsigned, and a module gives 256.
        pub.put(CKA_MODULUS, k.getModulus().toByteArray());
        pub.put(CKA_PUBLIC_EXPONENT, k.getPublicExponent().toByteArray());
        priv.put(CKA_CLASS, CKO_PRIVATE_KEY);
        priv.put(CKA_KEY_TYPE, CKK_RSA);
        priv.put(CKA_MODULUS, k.getModulus().toByteArray());
        priv.put(CKA_PUBLIC_EXPONENT, k.getPublicExponent().toByteArray());
        priv.put(CKA_PRIVATE_EXPONENT, k.getPrivateExponent().toByteArray());
        priv.put(CKA_PRIME_1, k.getPrimeP().toByteArray());
        priv.put(CKA_PRIME_2, k.getPrimeQ().toByteArray());
        priv.put(CKA_EXPONENT_1, k.getPrimeExponentP().toByteArray());
        priv.put(CKA_EXPONENT_2, k.getPrimeExponentQ().toByteArray());
        priv.put(CKA_COEFFICIENT, k.getCrtCoefficient().toByteArray());
        long hPriv = store(priv);
        long hPub = store(pub);
        return new KeyPair((iaik.pkcs.pkcs11.objects.PublicKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, hPub),
                (iaik.pkcs.pkcs11.objects.PrivateKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, hPriv));
    }

    public byte[] generateRandom(int length) throws TokenException {
        open();
        return Soft.random(length);
    }

    // ---------------------------------------------------------------- encrypt, decrypt, sign

    private static String cipherName(long mech) {
        if (mech == CKM_DES_ECB || mech == CKM_DES_CBC || mech == CKM_DES_CBC_PAD) {
            return "DES";
        }
        if (mech == CKM_DES3_ECB || mech == CKM_DES3_CBC || mech == CKM_DES3_CBC_PAD) {
            return "DESede";
        }
        if (mech == CKM_AES_ECB || mech == CKM_AES_CBC || mech == CKM_AES_CBC_PAD) {
            return "AES";
        }
        return null;
    }

    private void init(int kind, Mechanism mechanism, Key key, long usage) throws TokenException {
        open();
        if (op != null) {
            throw error(CKR_OPERATION_ACTIVE);
        }
        if (key == null) {
            throw error(CKR_KEY_HANDLE_INVALID);
        }
        Map<Long, Object> k = object(key.getObjectHandle());
        if (Boolean.FALSE.equals(k.get(usage))) {
            throw error(CKR_KEY_FUNCTION_NOT_PERMITTED);
        }
        long mech = mechanism.getMechanismCode();
        long cls = (Long) k.get(CKA_CLASS);
        Long keyType = (Long) k.get(CKA_KEY_TYPE);
        Operation o = new Operation();
        o.kind = kind;
        o.mechanism = mech;
        o.key = k;
        String name = cipherName(mech);
        if (name != null && kind != 2) {
            long want = name.equals("DES") ? CKK_DES : name.equals("DESede") ? CKK_DES3 : CKK_AES;
            if (cls != CKO_SECRET_KEY || keyType == null || keyType != want) {
                throw error(CKR_KEY_TYPE_INCONSISTENT);
            }
            boolean cbc = mech != CKM_DES_ECB && mech != CKM_DES3_ECB && mech != CKM_AES_ECB;
            byte[] iv = mechanism.getParameters() instanceof InitializationVectorParameters
                    ? ((InitializationVectorParameters) mechanism.getParameters()).getInitializationVector() : null;
            if (cbc && iv == null) {
                throw error(CKR_ARGUMENTS_BAD);
            }
            boolean pad = mech == CKM_DES_CBC_PAD || mech == CKM_DES3_CBC_PAD || mech == CKM_AES_CBC_PAD;
            o.cipher = Soft.cipher(name, kind == 0, (byte[]) k.get(CKA_VALUE), cbc, iv, pad);
            if (o.cipher == null) {
                throw error(CKR_KEY_TYPE_INCONSISTENT);
            }
        } else if (mech == CKM_RSA_PKCS || (mech == CKM_SHA1_RSA_PKCS && kind == 2)) {
            long want = kind == 0 ? CKO_PUBLIC_KEY : CKO_PRIVATE_KEY;
            if (cls != want || keyType == null || keyType != CKK_RSA) {
                throw error(CKR_KEY_TYPE_INCONSISTENT);
            }
        } else {
            throw error(CKR_MECHANISM_INVALID);
        }
        op = o;
    }

    private Operation op(int kind) throws TokenException {
        open();
        if (op == null || op.kind != kind) {
            throw error(CKR_OPERATION_NOT_INITIALIZED);
        }
        return op;
    }

    private static BigInteger big(Map<Long, Object> k, long type) {
        return Soft.num((byte[]) k.get(type));
    }

    /** Finishes the RSA operation on the collected data. */
    private static byte[] rsa(Operation o) throws TokenException {
        byte[] in = o.data.toByteArray();
        BigInteger n = big(o.key, CKA_MODULUS);
        int k = (n.bitLength() + 7) / 8;
        if (o.kind == 0) {
            byte[] block = Soft.pkcs1Pad(in, k, 2);
            if (block == null) {
                throw error(CKR_DATA_LEN_RANGE);
            }
            return Soft.fixed(Soft.num(block).modPow(big(o.key, CKA_PUBLIC_EXPONENT), n), k);
        }
        BigInteger d = big(o.key, CKA_PRIVATE_EXPONENT);
        if (o.kind == 1) {
            // An RSA ciphertext of the wrong length fails with CKR_ENCRYPTED_DATA_INVALID here,
            // while PKCS#11 reports CKR_ENCRYPTED_DATA_LEN_RANGE for that case.
            byte[] m = in.length != k || Soft.num(in).compareTo(n) >= 0 ? null
                    : Soft.pkcs1Unpad(Soft.fixed(Soft.num(in).modPow(d, n), k), 2);
            if (m == null) {
                throw error(CKR_ENCRYPTED_DATA_INVALID);
            }
            return m;
        }
        if (o.mechanism == CKM_SHA1_RSA_PKCS) {
            try {
                in = Soft.cat(SHA1_INFO, MessageDigest.getInstance("SHA-1").digest(in));
            } catch (Exception e) {
                throw error(CKR_GENERAL_ERROR);
            }
        }
        byte[] block = Soft.pkcs1Pad(in, k, 1);
        if (block == null) {
            throw error(CKR_DATA_LEN_RANGE);
        }
        return Soft.fixed(Soft.num(block).modPow(d, n), k);
    }

    private byte[] update(int kind, byte[] part) throws TokenException {
        Operation o = op(kind);
        if (o.cipher == null) {
            o.data.write(part, 0, part.length);
            return new byte[0];
        }
        byte[] r = Soft.run(o.cipher, part, false);
        if (r == null) {
            op = null;
            throw error(CKR_DATA_LEN_RANGE);
        }
        return r;
    }

    private byte[] finish(int kind) throws TokenException {
        Operation o = op(kind);
        op = null;
        if (o.cipher == null) {
            return rsa(o);
        }
        byte[] r = Soft.run(o.cipher, new byte[0], true);
        if (r == null) {
            // On decryption, a ciphertext that is not a whole number of blocks also gives
            // CKR_ENCRYPTED_DATA_INVALID here, where PKCS#11 uses CKR_ENCRYPTED_DATA_LEN_RANGE;
            // PKCS#11 keeps CKR_ENCRYPTED_DATA_INVALID for bad padding.
            throw error(kind == 0 ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_INVALID);
        }
        return r;
    }

    private byte[] single(int kind, byte[] data) throws TokenException {
        byte[] first = update(kind, data);
        return Soft.cat(first, finish(kind));
    }

    public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
        init(0, mechanism, key, CKA_ENCRYPT);
    }

    public byte[] encrypt(byte[] data) throws TokenException {
        return single(0, data);
    }

    public byte[] encryptUpdate(byte[] part) throws TokenException {
        return update(0, part);
    }

    public byte[] encryptFinal() throws TokenException {
        return finish(0);
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        init(1, mechanism, key, CKA_DECRYPT);
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        return single(1, data);
    }

    public byte[] decryptUpdate(byte[] part) throws TokenException {
        return update(1, part);
    }

    public byte[] decryptFinal() throws TokenException {
        return finish(1);
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        init(2, mechanism, key, CKA_SIGN);
    }

    public void signUpdate(byte[] part) throws TokenException {
        update(2, part);
    }

    public byte[] signFinal() throws TokenException {
        return finish(2);
    }
}
