// Stand-in for the IAIK PKCS#11 wrapper byte[] attribute (iaik.pkcs.pkcs11.objects.ByteArrayAttribute).
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {
    public ByteArrayAttribute(Long type) {
        super(type);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }
}
