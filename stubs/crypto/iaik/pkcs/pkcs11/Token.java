// Stand-in for the IAIK PKCS#11 wrapper token (iaik.pkcs.pkcs11.Token): the in-memory soft token of a module.
// It holds the objects (attribute maps by handle), the SO and user PINs with retry counts (a fresh token is not
// initialized: C_InitToken sets the SO PIN, the SO sets the user PIN), the login state shared by its sessions,
// and the mechanisms it serves.
package iaik.pkcs.pkcs11;

import com.zf.softtoken.SoftToken;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a whole token in memory instead of calling a PKCS#11 module as the IAIK class does:
 * objects are attribute maps under handles counting up from 1, find skips CKA_PRIVATE objects
 * unless the user flag is set, and closing the last session clears the login. Memory use is
 * estimated, counting array lengths and 8 for any other value, against a fixed 64 KiB, and the
 * mechanism list is fixed. openSession ignores serialSession, application and notify, whereas the
 * IAIK wrapper passes them to C_OpenSession, where PKCS#11 refuses a non-serial session.
 */
public class Token {
    static final int MIN_PIN = 4, MAX_PIN = 32, RETRY = 10;
    static final long MEMORY = 64 * 1024;
    static final long[] MECHANISMS = {PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, PKCS11Constants.CKM_RSA_PKCS,
            PKCS11Constants.CKM_SHA1_RSA_PKCS, PKCS11Constants.CKM_DES_KEY_GEN, PKCS11Constants.CKM_DES_ECB,
            PKCS11Constants.CKM_DES_CBC, PKCS11Constants.CKM_DES_CBC_PAD, PKCS11Constants.CKM_DES3_KEY_GEN,
            PKCS11Constants.CKM_DES3_ECB, PKCS11Constants.CKM_DES3_CBC, PKCS11Constants.CKM_DES3_CBC_PAD,
            PKCS11Constants.CKM_AES_KEY_GEN, PKCS11Constants.CKM_AES_ECB, PKCS11Constants.CKM_AES_CBC,
            PKCS11Constants.CKM_AES_CBC_PAD};

    private final long id;
    private final String serial;
    private String label = "";
    SoftToken.Pin so, user;
    /** 0 nobody, 1 user, 2 security officer. */
    int login;
    final Map<Long, Map<Long, Object>> objects = new LinkedHashMap<Long, Map<Long, Object>>();
    private long nextHandle = 1;
    private final List<Session> sessions = new ArrayList<Session>();

    Token(long id) {
        this.id = id;
        this.serial = String.format("%016X", com.zf.softtoken.Soft.RND.nextLong() & Long.MAX_VALUE);
    }

    public long getTokenID() {
        return id;
    }

    public synchronized TokenInfo getTokenInfo() throws TokenException {
        long priv = 0, pub = 0;
        for (Map<Long, Object> o : objects.values()) {
            long n = 0;
            for (Object v : o.values()) {
                n += v instanceof byte[] ? ((byte[]) v).length : v instanceof char[] ? ((char[]) v).length : 8;
            }
            if (Boolean.TRUE.equals(o.get(PKCS11Constants.CKA_PRIVATE))) {
                priv += n;
            } else {
                pub += n;
            }
        }
        return new TokenInfo(label, serial, MEMORY, priv, pub);
    }

    public Mechanism[] getMechanismList() throws TokenException {
        Mechanism[] m = new Mechanism[MECHANISMS.length];
        for (int i = 0; i < m.length; i++) {
            m[i] = new Mechanism(MECHANISMS[i]);
        }
        return m;
    }

    public synchronized Session openSession(boolean serialSession, boolean rwSession, Object application, Notify notify)
            throws TokenException {
        Session s = new Session(this, rwSession);
        sessions.add(s);
        return s;
    }

    /** Initializes the token: the first call sets the SO PIN, later calls need it; all objects and the user PIN go. */
    public synchronized void initToken(char[] pin, String label) throws TokenException {
        String p = new String(pin);
        if (so == null) {
            checkPinLength(p);
            so = new SoftToken.Pin(p, RETRY);
        } else if (!so.verify(p)) {
            throw new PKCS11Exception(so.locked() ? PKCS11Constants.CKR_PIN_LOCKED : PKCS11Constants.CKR_PIN_INCORRECT);
        }
        objects.clear();
        user = null;
        login = 0;
        this.label = label == null ? "" : label;
    }

    static void checkPinLength(String pin) throws TokenException {
        if (pin.length() < MIN_PIN || pin.length() > MAX_PIN) {
            throw new PKCS11Exception(PKCS11Constants.CKR_PIN_LEN_RANGE);
        }
    }

    synchronized void closeAllSessions() {
        for (Session s : new ArrayList<Session>(sessions)) {
            s.drop();
        }
    }

    synchronized void closed(Session s) {
        sessions.remove(s);
        if (sessions.isEmpty()) {
            login = 0;
        }
    }

    synchronized long add(Map<Long, Object> attributes) {
        long h = nextHandle++;
        objects.put(h, attributes);
        return h;
    }

    /** Attribute maps that match every given attribute (arrays by content). */
    synchronized List<Long> find(Map<Long, Object> template, boolean userIn) {
        List<Long> l = new ArrayList<Long>();
        for (Map.Entry<Long, Map<Long, Object>> e : objects.entrySet()) {
            if (!userIn && Boolean.TRUE.equals(e.getValue().get(PKCS11Constants.CKA_PRIVATE))) {
                continue;
            }
            boolean match = true;
            for (Map.Entry<Long, Object> t : template.entrySet()) {
                Object v = e.getValue().get(t.getKey());
                if (!(v instanceof byte[] ? t.getValue() instanceof byte[] && Arrays.equals((byte[]) v, (byte[]) t.getValue())
                        : v instanceof char[] ? t.getValue() instanceof char[] && Arrays.equals((char[]) v, (char[]) t.getValue())
                        : v != null && v.equals(t.getValue()))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                l.add(e.getKey());
            }
        }
        return l;
    }
}
