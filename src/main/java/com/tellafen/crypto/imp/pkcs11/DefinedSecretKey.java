package com.tellafen.crypto.imp.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.Constants;

/**
 * 扩展<code>iaik.pkcs.pkcs11.objects.SecretKey</code>，增加CKA_VALUE属性<br>
 * 从父类继承了<code>keyType_</code><br>
 * @see iaik.pkcs.pkcs11.objects.SecretKey
 */
public class DefinedSecretKey extends SecretKey {

    /**
     * 密钥值，可读写
     */
    protected ByteArrayAttribute value_;

    /**
     * Factory constructor
     * @param keyType
     */
    public DefinedSecretKey(long keyType) {
        // Only the key type is set; the object is not bound to a token handle, so it serves as a
        // template for searches or creation.
        keyType_.setLongValue(keyType);
    }

    protected DefinedSecretKey(Session session, long objectHandle, long keyType)
            throws TokenException {
        // The superclass constructor reads the inherited attributes; the key type is then
        // overwritten with the caller's value before CKA_VALUE is read.
        super(session, objectHandle);
        keyType_.setLongValue(keyType);
        readAttributes(session);
    }

    protected DefinedSecretKey(Session session, long objectHandle)
            throws TokenException {
        super(session, objectHandle);
        // Used when the source key reports no key type, so the inherited key type stays as the
        // token reports it.
        readAttributes(session);
    }

    /**
     * Get the key instance to the given object session and provide extra key type.
     * @param session - current session for the object
     * @param objectHandle - the handle to the object
     * @param keyType - key type
     * @return the instance of key
     * @throws TokenException - if reading the attributes fails
     */
    public static iaik.pkcs.pkcs11.objects.Object getInstance(Session session,
            long objectHandle, long keyType) throws TokenException {

        return new DefinedSecretKey(session, objectHandle, keyType);
    }

    /**
     * Get the key instance to the given object instance.
     * @param session - current session for the object
     * @param key - the instance of object
     * @return the instance of key
     * @throws TokenException - if reading the attributes fails
     */
    public static DefinedSecretKey getInstance(Session session,
            iaik.pkcs.pkcs11.objects.SecretKey key) throws TokenException {

        // check key type
        if (key.getKeyType().isPresent() == false) {
            // The key type attribute is absent, so no type can be passed on and the token's own
            // value is kept.
            return new DefinedSecretKey(session, key.getObjectHandle());
        } else {
            // The new object reads its attributes from the token again under the same handle;
            // values are not copied from the given key.
            return new DefinedSecretKey(session, key.getObjectHandle(),
                    key.getKeyType().getLongValue().longValue());
        }
    }

    /**
     * Registers value_ under Attribute.VALUE so the generic attribute-table machinery of the base
     * class reads, writes and compares it.
     */
    protected static void putAttributesInTable(DefinedSecretKey object) {
        if (object == null) {
            throw new NullPointerException("Argument \"object\" must not be null.");
        }

        object.attributeTable_.put(Attribute.VALUE, object.value_);
    }

    /**
     * Allocate all the attributes which might be used to get information about the object, create or
     * modify it.
     */
    protected void allocateAttributes() {
        super.allocateAttributes();

        // value_ must exist before putAttributesInTable, otherwise a null would be put in the
        // table.
        value_ = new ByteArrayAttribute(Attribute.VALUE);

        putAttributesInTable(this);
    }

    /**
     * Copy the content of this object.
     */
    public Object clone() {
        // super.clone() leaves newObj sharing this object's value_, so it is replaced with a deep
        // copy and re-registered in the clone's table.
        DefinedSecretKey newObj = (DefinedSecretKey) super.clone();
        newObj.value_ = (ByteArrayAttribute) value_.clone();

        putAttributesInTable(newObj);
        return newObj;
    }

    /**
     * Check if this secret key object is equal to the given object.
     * @param otherObject
     *            the other object for comparison
     * @return <code>true</code> if the objects are equal; <code>false</code> otherwise
     */
    public boolean equals(Object otherObject) {
        boolean isEqual;

        if (otherObject instanceof DefinedSecretKey) {
            DefinedSecretKey other = (DefinedSecretKey) otherObject;

            if (this == other) {
                isEqual = true;
            } else {
                // Two keys are equal only when the inherited attributes and CKA_VALUE both match.
                isEqual = (super.equals(other) && this.value_.equals(other.value_));
            }
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    /**
     * Get the key value.
     * @return the key value
     */
    public ByteArrayAttribute getValue() {
        // Returns the live attribute, so changes made through it alter this object.
        return value_;
    }

    /**
     * Read the values of some attributes <code>CKA_VALUE</code> of secret key object.
     * @param session
     *            session's handle
     * @throws TokenException
     *             if reading the attribute values fails
     */
    public void readAttributes(Session session) throws TokenException {
        super.readAttributes(session);
        // CKA_VALUE is read as its own request after the inherited attributes; a token that
        // refuses to reveal the value makes this call throw.
        iaik.pkcs.pkcs11.objects.Object.getAttributeValue(session, objectHandle_, value_);
    }

    /**
     * Returns a string representation of this secret key object.
     * @return a string representation of this secret key object
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(super.toString()).append(Constants.NEWLINE).append("  ");

        // Prints the key value, so this string holds secret material whenever the attribute was
        // readable.
        buffer.append("Value (hex): ").append(value_.toString());

        return buffer.toString();
    }
}
