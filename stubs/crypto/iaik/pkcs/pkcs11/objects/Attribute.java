// Stand-in for the IAIK PKCS#11 wrapper attribute (iaik.pkcs.pkcs11.objects.Attribute): a typed value that is
// present or not; the type constants are PKCS#11 CKA_* values.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.Arrays;

/**
 * Treats an attribute as present only when its value is non-null, with no separate present or
 * sensitive flag as the IAIK class keeps; equality compares arrays by content and hashes by type
 * alone.
 */
public class Attribute implements Cloneable {
    public static final Long CLASS = PKCS11Constants.CKA_CLASS;
    public static final Long VALUE = PKCS11Constants.CKA_VALUE;

    protected final Long type;
    protected java.lang.Object value;

    protected Attribute(Long type) {
        this.type = type;
    }

    public Long getType() {
        return type;
    }

    public boolean isPresent() {
        return value != null;
    }

    /** The value as stored (arrays are copied by callers of the token store). */
    public java.lang.Object getValue() {
        return value;
    }

    public void setValue(java.lang.Object value) {
        this.value = value;
    }

    public java.lang.Object clone() {
        try {
            Attribute a = (Attribute) super.clone();
            a.value = copy(value);
            return a;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    static java.lang.Object copy(java.lang.Object v) {
        return v instanceof byte[] ? ((byte[]) v).clone() : v instanceof char[] ? ((char[]) v).clone() : v;
    }

    /** Values equal, arrays by content. */
    public static boolean same(java.lang.Object a, java.lang.Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof char[] && b instanceof char[]) {
            return Arrays.equals((char[]) a, (char[]) b);
        }
        return a == null ? b == null : a.equals(b);
    }

    public boolean equals(java.lang.Object o) {
        return o instanceof Attribute && type.equals(((Attribute) o).type) && same(value, ((Attribute) o).value);
    }

    public int hashCode() {
        return type.hashCode();
    }

    public String toString() {
        if (value == null) {
            return "<not present>";
        }
        if (value instanceof byte[]) {
            StringBuilder b = new StringBuilder();
            for (byte x : (byte[]) value) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        }
        return value instanceof char[] ? new String((char[]) value) : value.toString();
    }
}
