// Stand-in for the IAIK PKCS#11 wrapper char[] attribute (iaik.pkcs.pkcs11.objects.CharArrayAttribute).
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {
    public CharArrayAttribute(Long type) {
        super(type);
    }

    public char[] getCharArrayValue() {
        return (char[]) value;
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
    }
}
