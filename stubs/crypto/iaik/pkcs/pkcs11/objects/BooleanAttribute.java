// Stand-in for the IAIK PKCS#11 wrapper Boolean attribute (iaik.pkcs.pkcs11.objects.BooleanAttribute).
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {
    public BooleanAttribute(Long type) {
        super(type);
    }

    public Boolean getBooleanValue() {
        return (Boolean) value;
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
    }
}
