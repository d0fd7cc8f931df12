// Stand-in for the IAIK PKCS#11 wrapper Long attribute (iaik.pkcs.pkcs11.objects.LongAttribute).
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {
    public LongAttribute(Long type) {
        super(type);
    }

    public Long getLongValue() {
        return (Long) value;
    }

    public void setLongValue(Long value) {
        this.value = value;
    }
}
