// Stand-in for the IAIK PKCS#11 wrapper object (iaik.pkcs.pkcs11.objects.Object, 1.2 API): a table of attributes,
// used as a template or, with a handle, as a copy of a token object read through a Session.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class Object implements Cloneable {
    protected Hashtable<Long, Attribute> attributeTable_;
    protected long objectHandle_ = -1;
    protected LongAttribute objectClass_;
    protected BooleanAttribute token_;
    protected BooleanAttribute private_;
    protected BooleanAttribute modifiable_;
    protected CharArrayAttribute label_;

    public Object() {
        allocateAttributes();
    }

    protected Object(Session session, long objectHandle) throws TokenException {
        allocateAttributes();
        objectHandle_ = objectHandle;
        readAttributes(session);
    }

    /** The token object of that handle as an instance of its class (by CKA_CLASS and CKA_KEY_TYPE). */
    public static Object getInstance(Session session, long objectHandle) throws TokenException {
        java.lang.Object cls = session.readAttribute(objectHandle, PKCS11Constants.CKA_CLASS);
        java.lang.Object kt = session.readAttribute(objectHandle, PKCS11Constants.CKA_KEY_TYPE);
        long c = cls == null ? -1 : (Long) cls, k = kt == null ? -1 : (Long) kt;
        if (c == PKCS11Constants.CKO_DATA) {
            return new Data(session, objectHandle);
        } else if (c == PKCS11Constants.CKO_CERTIFICATE) {
            // Every certificate becomes an X509PublicKeyCertificate here, without the library's
            // dispatch on CKA_CERTIFICATE_TYPE.
            return new X509PublicKeyCertificate(session, objectHandle);
        } else if (c == PKCS11Constants.CKO_PUBLIC_KEY) {
            // Every public key becomes an RSAPublicKey here, whatever its CKA_KEY_TYPE, whereas
            // the library picks the subclass by key type (RSA, DSA, EC, DH and others).
            return new RSAPublicKey(session, objectHandle);
        } else if (c == PKCS11Constants.CKO_PRIVATE_KEY) {
            // Every private key becomes an RSAPrivateKey here, whatever its key type, unlike the
            // library, which dispatches on CKA_KEY_TYPE.
            return new RSAPrivateKey(session, objectHandle);
        } else if (k == PKCS11Constants.CKK_DES) {
            return new DESSecretKey(session, objectHandle);
        } else if (k == PKCS11Constants.CKK_DES3) {
            return new DES3SecretKey(session, objectHandle);
        } else if (k == PKCS11Constants.CKK_AES) {
            return new AESSecretKey(session, objectHandle);
        } else if (c == PKCS11Constants.CKO_SECRET_KEY) {
            // Any other secret key type, generic secret or DES2 included, stays a plain SecretKey
            // in this stub, while the library has subclasses for those.
            return new SecretKey(session, objectHandle);
        }
        return new Object(session, objectHandle);
    }

    protected final BooleanAttribute bool(long type) {
        return put(new BooleanAttribute(type));
    }

    protected final ByteArrayAttribute bytes(long type) {
        return put(new ByteArrayAttribute(type));
    }

    protected final CharArrayAttribute chars(long type) {
        return put(new CharArrayAttribute(type));
    }

    protected final LongAttribute number(long type) {
        return put(new LongAttribute(type));
    }

    private <A extends Attribute> A put(A a) {
        attributeTable_.put(a.getType(), a);
        return a;
    }

    protected void allocateAttributes() {
        attributeTable_ = new Hashtable<Long, Attribute>();
        objectClass_ = number(PKCS11Constants.CKA_CLASS);
        token_ = bool(PKCS11Constants.CKA_TOKEN);
        private_ = bool(PKCS11Constants.CKA_PRIVATE);
        modifiable_ = bool(PKCS11Constants.CKA_MODIFIABLE);
        label_ = chars(PKCS11Constants.CKA_LABEL);
    }

    /** Reads one attribute of a token object; an attribute the token withholds (sensitive) stays not present. */
    protected static void getAttributeValue(Session session, long objectHandle, Attribute attribute) throws TokenException {
        attribute.setValue(session.readAttribute(objectHandle, attribute.getType()));
    }

    public void readAttributes(Session session) throws TokenException {
        for (Attribute a : attributeTable_.values()) {
            getAttributeValue(session, objectHandle_, a);
        }
    }

    public Hashtable<Long, Attribute> getAttributeTable() {
        return attributeTable_;
    }

    public long getObjectHandle() {
        return objectHandle_;
    }

    public LongAttribute getObjectClass() {
        return objectClass_;
    }

    public BooleanAttribute getToken() {
        return token_;
    }

    public BooleanAttribute getPrivate() {
        return private_;
    }

    public BooleanAttribute getModifiable() {
        return modifiable_;
    }

    public CharArrayAttribute getLabel() {
        return label_;
    }

    /** A copy with its own attributes (every attribute field of the class is copied and put in the new table). */
    public java.lang.Object clone() {
        try {
            Object o = (Object) super.clone();
            o.attributeTable_ = new Hashtable<Long, Attribute>();
            for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Attribute.class.isAssignableFrom(f.getType()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        Attribute a = (Attribute) f.get(this);
                        if (a != null) {
                            a = (Attribute) a.clone();
                            f.set(o, a);
                            o.attributeTable_.put(a.getType(), a);
                        }
                    }
                }
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(java.lang.Object other) {
        return other instanceof Object && other.getClass() == getClass() && attributeTable_.equals(((Object) other).attributeTable_);
    }

    public int hashCode() {
        return (int) objectHandle_;
    }

    public String toString() {
        StringBuilder b = new StringBuilder("Object handle ").append(objectHandle_);
        for (Attribute a : attributeTable_.values()) {
            b.append(iaik.pkcs.pkcs11.wrapper.Constants.NEWLINE).append("  ").append(String.format("0x%X", a.getType()))
                    .append(": ").append(a.getType() == PKCS11Constants.CKA_VALUE ? "" : a.toString());
        }
        return b.toString();
    }
}
