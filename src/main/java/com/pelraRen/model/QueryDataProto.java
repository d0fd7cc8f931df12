/*
 * Defines two message types, QueryData and its nested QuerySubject, with their builders and
 * parsers, plus the file descriptor that reflection reads. A QueryData message holds three
 * required strings, an optional nested QuerySubject and two optional strings. QuerySubject holds
 * one required string and two optional ones. Callers fill a Builder through setters, then build()
 * checks the required fields and returns an immutable snapshot, copied field by field with a
 * presence bit mask. Parsing runs the other way: PARSER hands a CodedInputStream to a private
 * constructor that reads tags until the input ends and keeps any unrecognised fields. String
 * fields are stored as String or ByteString and converted lazily when first read.
 */
package com.pelraRen.model;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder class with a private constructor that nothing here calls. It scopes the two message types
 * and the static descriptors that both of them read.
 */
public final class QueryDataProto {
    private QueryDataProto() {
    }

    /**
     * Empty body: nothing in this file is added to the registry.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * ExtensionRegistry is a subtype of ExtensionRegistryLite, so this overload only casts and
     * forwards to the empty version above.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view implemented by both QueryData and its Builder, so code that only reads fields
     * can accept either one. Each string field has a has-method for presence, a String getter and
     * a Bytes getter that returns the UTF-8 encoding.
     */
    public interface QueryDataOrBuilder extends
            MessageOrBuilder {


        /**
         * True only when the field was set or parsed. getMackey cannot tell an unset field from an
         * empty one, because both return "".
         */
        boolean hasMackey();

        String getMackey();


        ByteString
        getMackeyBytes();

        boolean hasAppId();

        String getAppId();


        ByteString
        getAppIdBytes();


        boolean hasInterfaceCode();

        String getInterfaceCode();


        ByteString
        getInterfaceCodeBytes();


        boolean hasQuerySubject();

        /**
         * In both implementations shown, an absent field reads as QuerySubject's default instance
         * rather than null; hasQuerySubject tells the two cases apart.
         */
        QueryData.QuerySubject getQuerySubject();


        /**
         * Lets a caller read the nested fields without forcing a build when the object behind the
         * view is a Builder.
         */
        QueryData.QuerySubjectOrBuilder getQuerySubjectOrBuilder();


        boolean hasReturnCode();


        String getReturnCode();


        ByteString
        getReturnCodeBytes();


        boolean hasReturnMessage();


        String getReturnMessage();


        ByteString
        getReturnMessageBytes();

    }


    /**
     * Immutable message. One bit in bitField0_ tracks the presence of each of its six fields: 0x01
     * mackey, 0x02 appId, 0x04 interfaceCode, 0x08 querySubject, 0x10 returnCode, 0x20
     * returnMessage. Instances come only from three private constructors: the builder copy, the
     * parsing constructor and the empty default.
     */
    public static final class QueryData extends
            GeneratedMessageV3 implements
            QueryDataOrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * Called by Builder.buildPartial. The base constructor takes the builder's unknown fields,
         * and buildPartial then fills in every field and the presence mask.
         */
        private QueryData(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Sets every string field to "" so that getters on an unset field return an empty string
         * instead of null, with all presence bits still 0. DEFAULT_INSTANCE is built this way, and
         * so is the starting state of every parse.
         */
        private QueryData() {
            mackey_ = "";
            appId_ = "";
            interfaceCode_ = "";
            returnCode_ = "";
            returnMessage_ = "";
        }

        /**
         * Returns the unknown fields collected during parsing or taken from the builder. writeTo,
         * getSerializedSize, equals and hashCode all include them.
         */
        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor, reached only through PARSER. It starts from the empty state through
         * this() and then reads one tag at a time. Each tag packs the field number and the wire
         * type as (number << 3) | type. Field 1 with the length-delimited type 2 therefore arrives
         * as 10, field 4 as 34 and field 6 as 50.
         */
        private QueryData(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            // A null registry is rejected before any input is consumed.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Gathers every field whose tag no case below handles, so that field survives a round
            // trip through writeTo.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 when the input is exhausted, and case 0 then ends the
                    // loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Unrecognised tags go to unknownFields. parseUnknownField returns false
                        // on an end-group tag, which also stops the loop. Java matches switch
                        // labels by value, so this branch sitting above the numbered cases does
                        // not change which tag it catches.
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // Tag 10 is field 1. The value is kept as raw bytes and is decoded
                            // from UTF-8 only later in getMackey, so a malformed value does not
                            // fail the parse. If the tag repeats, the later value replaces the
                            // earlier one.
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000001;
                            mackey_ = bs;
                            break;
                        }
                        case 18: {
                            // Tag 18 is field 2, (2 << 3) | 2. It sets bit 0x02, and a repeat
                            // overwrites the earlier value.
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000002;
                            appId_ = bs;
                            break;
                        }
                        case 26: {
                            // Tag 26 is field 3 and sets bit 0x04.
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000004;
                            interfaceCode_ = bs;
                            break;
                        }
                        // Tag 34 is field 4, the nested message. When this field appears more than
                        // once, the occurrences are merged rather than replaced. The earlier value
                        // is turned into a builder, the newly read message is merged onto it, and
                        // buildPartial keeps the result without a required-field check.
                        case 34: {
                            QuerySubject.Builder subBuilder = null;
                            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                                subBuilder = querySubject_.toBuilder();
                            }
                            // readMessage reads a length prefix and then parses exactly that many
                            // bytes with QuerySubject's own parser.
                            querySubject_ =
                                    input.readMessage(QuerySubject.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(querySubject_);
                                querySubject_ = subBuilder.buildPartial();
                            }
                            this.bitField0_ |= 0x00000008;
                            break;
                        }
                        // Tag 42 is field 5 and sets bit 0x10.
                        case 42: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000010;
                            returnCode_ = bs;
                            break;
                        }
                        // Tag 50 is field 6 and sets bit 0x20.
                        case 50: {
                            ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000020;
                            returnMessage_ = bs;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching this partly filled message lets a caller such as Builder.mergeFrom
                // keep whatever was read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Any other I/O failure is wrapped, so the constructor reports a single exception
                // type, again with the partial message attached.
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so even an unfinished message carries the
                // unknown fields read up to that point.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * The value is filled by the outer class's static initializer: index 0 among the file's
         * message types.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return QueryDataProto.internal_static_com_pelraRen_model_QueryData_descriptor;
        }

        /**
         * Reflection support. The table maps descriptor fields onto this class's accessor methods,
         * and ensureFieldAccessorsInitialized fills it in on first use.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return QueryDataProto.internal_static_com_pelraRen_model_QueryData_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            QueryData.class, Builder.class);
        }

        /**
         * Presence mask, with the bit layout given on the class. It is written only by the parsing
         * constructor and by Builder.buildPartial.
         */
        private int bitField0_;
        public static final int MACKEY_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString. The two getters below swap one form for the other
         * and cache the result, and volatile makes that cached swap visible to other threads
         * reading the same message.
         */
        private volatile Object mackey_;


        /**
         * Tests bit 0x01, which is set when tag 10 is parsed or when the builder had the field
         * set.
         */
        public boolean hasMackey() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }


        /**
         * When the field still holds bytes, this decodes them. The decoded String replaces the
         * bytes only if they are valid UTF-8. Invalid input is therefore decoded again, with
         * replacement characters, on every call, while the exact bytes stay available from
         * getMackeyBytes.
         */
        public String getMackey() {
            Object ref = mackey_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    mackey_ = s;
                }
                return s;
            }
        }


        /**
         * Reverse of getMackey: a stored String is encoded to UTF-8 once, and the ByteString is
         * cached in its place so that repeated calls reuse the same bytes.
         */
        public ByteString
        getMackeyBytes() {
            Object ref = mackey_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                mackey_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Field 2, using the same String/ByteString caching as mackey_.
         */
        public static final int APPID_FIELD_NUMBER = 2;
        private volatile Object appId_;


        /**
         * Tests bit 0x02.
         */
        public boolean hasAppId() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }


        /**
         * Same decode path as getMackey: the String is cached only when appId_'s bytes are valid
         * UTF-8.
         */
        public String getAppId() {
            Object ref = appId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    appId_ = s;
                }
                return s;
            }
        }


        /**
         * Encodes a stored String once and keeps the resulting bytes in appId_.
         */
        public ByteString
        getAppIdBytes() {
            Object ref = appId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                appId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Field 3, presence bit 0x04.
         */
        public static final int INTERFACECODE_FIELD_NUMBER = 3;
        private volatile Object interfaceCode_;


        /**
         * Tests bit 0x04.
         */
        public boolean hasInterfaceCode() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }


        /**
         * Decodes interfaceCode_ lazily and caches the String only for valid UTF-8.
         */
        public String getInterfaceCode() {
            Object ref = interfaceCode_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    interfaceCode_ = s;
                }
                return s;
            }
        }


        /**
         * Caches the UTF-8 bytes in interfaceCode_ after the first encode.
         */
        public ByteString
        getInterfaceCodeBytes() {
            Object ref = interfaceCode_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                interfaceCode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Field 4. Unlike the string fields, this value is never swapped for another form. It can
         * be null when the field is absent, and the getters substitute the default instance.
         */
        public static final int QUERYSUBJECT_FIELD_NUMBER = 4;
        private QuerySubject querySubject_;


        /**
         * Tests bit 0x08, the only check isInitialized uses to decide whether to look inside the
         * nested message.
         */
        public boolean hasQuerySubject() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }


        /**
         * Never returns null. An absent field reads as QuerySubject's default instance, whose
         * businessId is empty and unset.
         */
        public QuerySubject getQuerySubject() {
            return querySubject_ == null ? QuerySubject.getDefaultInstance() : querySubject_;
        }


        public QuerySubjectOrBuilder getQuerySubjectOrBuilder() {
            return querySubject_ == null ? QuerySubject.getDefaultInstance() : querySubject_;
        }

        /**
         * Field 5, presence bit 0x10. It is optional, and isInitialized does not check it.
         */
        public static final int RETURNCODE_FIELD_NUMBER = 5;
        private volatile Object returnCode_;


        public boolean hasReturnCode() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }


        /**
         * Same lazy decoding as the other strings, applied to returnCode_.
         */
        public String getReturnCode() {
            Object ref = returnCode_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    returnCode_ = s;
                }
                return s;
            }
        }


        /**
         * Caches the encoded bytes in returnCode_.
         */
        public ByteString
        getReturnCodeBytes() {
            Object ref = returnCode_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                returnCode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Field 6, presence bit 0x20, optional like returnCode.
         */
        public static final int RETURNMESSAGE_FIELD_NUMBER = 6;
        private volatile Object returnMessage_;


        public boolean hasReturnMessage() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }


        /**
         * Decodes returnMessage_ lazily and keeps the String only for valid UTF-8.
         */
        public String getReturnMessage() {
            Object ref = returnMessage_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    returnMessage_ = s;
                }
                return s;
            }
        }


        /**
         * Caches the encoded bytes in returnMessage_.
         */
        public ByteString
        getReturnMessageBytes() {
            Object ref = returnMessage_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                returnMessage_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Cached result of isInitialized: -1 means not yet computed, 0 means false and 1 means
         * true. Caching works because the message cannot change after construction.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Requires mackey, appId and interfaceCode. querySubject is optional, but when it is
         * present its own required businessId must be set too. For example, a message with all
         * three strings set and a querySubject lacking businessId yields false and stores 0.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            if (!hasMackey()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasAppId()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasInterfaceCode()) {
                memoizedIsInitialized = 0;
                return false;
            }
            // Descends into the nested message only when its presence bit is set, so an absent
            // querySubject never fails the check.
            if (hasQuerySubject()) {
                if (!getQuerySubject().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes only the fields whose presence bit is set, in ascending field number, followed by
         * any unknown fields. writeString accepts either stored form, so a lazily cached String
         * and a raw ByteString both work.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                GeneratedMessageV3.writeString(output, 1, mackey_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                GeneratedMessageV3.writeString(output, 2, appId_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                GeneratedMessageV3.writeString(output, 3, interfaceCode_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                // Goes through getQuerySubject, so a null field is written as the default instance
                // instead of failing.
                output.writeMessage(4, getQuerySubject());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                GeneratedMessageV3.writeString(output, 5, returnCode_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                GeneratedMessageV3.writeString(output, 6, returnMessage_);
            }
            // Unknown fields collected during parsing are written back unchanged after the known
            // ones.
            unknownFields.writeTo(output);
        }

        /**
         * memoizedSize of -1 means not yet computed. The first call adds up the total and stores
         * it, and later calls return the stored value.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // Counts the tag, the length prefix and the UTF-8 bytes. For field 1 holding "abc"
                // that is 1 + 1 + 3 = 5 bytes.
                size += GeneratedMessageV3.computeStringSize(1, mackey_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += GeneratedMessageV3.computeStringSize(2, appId_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += GeneratedMessageV3.computeStringSize(3, interfaceCode_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                // The nested size is the tag, the varint length prefix and the nested message's
                // own serialized size.
                size += CodedOutputStream
                        .computeMessageSize(4, getQuerySubject());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += GeneratedMessageV3.computeStringSize(5, returnCode_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += GeneratedMessageV3.computeStringSize(6, returnMessage_);
            }
            // Unknown fields count toward the size because writeTo emits them too.
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Compares presence first and then value for each field, so a field set to "" differs from
         * an unset one. Strings are compared after decoding through the getters, which makes
         * String and ByteString storage of the same text equal. Unknown fields must also match.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // For any other type, falls back to the base class, which compares descriptors and
            // field maps.
            if (!(obj instanceof QueryData)) {
                return super.equals(obj);
            }
            QueryData other = (QueryData) obj;

            boolean result = true;
            result = result && (hasMackey() == other.hasMackey());
            if (hasMackey()) {
                result = result && getMackey()
                        .equals(other.getMackey());
            }
            result = result && (hasAppId() == other.hasAppId());
            if (hasAppId()) {
                result = result && getAppId()
                        .equals(other.getAppId());
            }
            result = result && (hasInterfaceCode() == other.hasInterfaceCode());
            if (hasInterfaceCode()) {
                result = result && getInterfaceCode()
                        .equals(other.getInterfaceCode());
            }
            result = result && (hasQuerySubject() == other.hasQuerySubject());
            if (hasQuerySubject()) {
                result = result && getQuerySubject()
                        .equals(other.getQuerySubject());
            }
            result = result && (hasReturnCode() == other.hasReturnCode());
            if (hasReturnCode()) {
                result = result && getReturnCode()
                        .equals(other.getReturnCode());
            }
            result = result && (hasReturnMessage() == other.hasReturnMessage());
            if (hasReturnMessage()) {
                result = result && getReturnMessage()
                        .equals(other.getReturnMessage());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        /**
         * A memoizedHashCode of 0 means not computed, so a hash that genuinely works out to 0 is
         * recomputed on each call.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Mixes the descriptor hash and, for each set field, its number and value hash using
            // fixed multipliers. With only mackey set, the steps are 41, then 19*41 + d, then
            // 37*that + 1, then 53*that + hash(mackey), then 29*that + hash(unknown fields).
            // Messages that are equal under equals therefore hash alike.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasMackey()) {
                hash = (37 * hash) + MACKEY_FIELD_NUMBER;
                hash = (53 * hash) + getMackey().hashCode();
            }
            if (hasAppId()) {
                hash = (37 * hash) + APPID_FIELD_NUMBER;
                hash = (53 * hash) + getAppId().hashCode();
            }
            if (hasInterfaceCode()) {
                hash = (37 * hash) + INTERFACECODE_FIELD_NUMBER;
                hash = (53 * hash) + getInterfaceCode().hashCode();
            }
            if (hasQuerySubject()) {
                hash = (37 * hash) + QUERYSUBJECT_FIELD_NUMBER;
                hash = (53 * hash) + getQuerySubject().hashCode();
            }
            if (hasReturnCode()) {
                hash = (37 * hash) + RETURNCODE_FIELD_NUMBER;
                hash = (53 * hash) + getReturnCode().hashCode();
            }
            if (hasReturnMessage()) {
                hash = (37 * hash) + RETURNMESSAGE_FIELD_NUMBER;
                hash = (53 * hash) + getReturnMessage().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Parses one complete message. The parser checks the required fields afterwards and throws
         * InvalidProtocolBufferException if any is missing.
         */
        public static QueryData parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static QueryData parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Same as the ByteBuffer variant, reading from a ByteString.
         */
        public static QueryData parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static QueryData parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Reads from a whole byte array, with the same required-field check.
         */
        public static QueryData parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static QueryData parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Treats everything up to the end of the stream as one message, so the stream must hold
         * nothing after it. Failures surface as IOException.
         */
        public static QueryData parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static QueryData parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Expects a varint length prefix before the message bytes, so several messages can follow
         * one another in a single stream. Returns null if the stream ends before the prefix.
         */
        public static QueryData parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static QueryData parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads from a caller-supplied CodedInputStream up to its end or its current limit.
         */
        public static QueryData parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static QueryData parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Used by the reflective API to obtain a fresh builder of the matching type.
         */
        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * DEFAULT_INSTANCE.toBuilder takes the empty-Builder branch, so the result has nothing
         * set.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Starts empty and merges in the prototype, copying only the fields it has set.
         */
        public static Builder newBuilder(QueryData prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * The identity check against DEFAULT_INSTANCE skips merging an empty message into an empty
         * builder.
         */
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Builder for a nested position. Its changes are reported to the given parent through
         * onChanged.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }


        /**
         * Mutable counterpart of QueryData, with its own bitField0_ using the same bit layout.
         * String fields hold a String or a ByteString just as the message does. querySubject lives
         * either in querySubject_ as a plain message or, once a nested builder is requested,
         * inside querySubjectBuilder_, never in both.
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                QueryDataOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return QueryDataProto.internal_static_com_pelraRen_model_QueryData_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return QueryDataProto.internal_static_com_pelraRen_model_QueryData_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                QueryData.class, Builder.class);
            }


            /**
             * Builders are obtained through newBuilder, toBuilder or newBuilderForType.
             */
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When the library's alwaysUseFieldBuilders flag is on, the nested field builder is
             * created here up front instead of on the first getQuerySubjectBuilder call.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getQuerySubjectFieldBuilder();
                }
            }

            /**
             * Resets every field to its empty value and clears its presence bit. A nested field
             * builder that already exists is cleared in place rather than dropped, so querySubject
             * stays stored in one place.
             */
            @Override
            public Builder clear() {
                super.clear();
                mackey_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                appId_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                interfaceCode_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                if (querySubjectBuilder_ == null) {
                    querySubject_ = null;
                } else {
                    querySubjectBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000008);
                returnCode_ = "";
                bitField0_ = (bitField0_ & ~0x00000010);
                returnMessage_ = "";
                bitField0_ = (bitField0_ & ~0x00000020);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return QueryDataProto.internal_static_com_pelraRen_model_QueryData_descriptor;
            }

            /**
             * Returns the shared empty QueryData, which is used as the baseline for clear methods.
             */
            @Override
            public QueryData getDefaultInstanceForType() {
                return QueryData.getDefaultInstance();
            }

            /**
             * Behaves like buildPartial but throws when a required field is missing. For example,
             * a builder with mackey and appId but no interfaceCode throws here, while buildPartial
             * returns the incomplete message.
             */
            @Override
            public QueryData build() {
                QueryData result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies every value unconditionally and each presence bit only when it is set, so an
             * unset field carries its default "" along with a clear bit. Values are passed on as
             * stored, so the message starts in whichever String or ByteString form the builder
             * held.
             */
            @Override
            public QueryData buildPartial() {
                QueryData result = new QueryData(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.mackey_ = mackey_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.appId_ = appId_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.interfaceCode_ = interfaceCode_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                // With a nested builder active, its current message is built. Otherwise the plain
                // field, possibly null, is copied.
                if (querySubjectBuilder_ == null) {
                    result.querySubject_ = querySubject_;
                } else {
                    result.querySubject_ = querySubjectBuilder_.build();
                }
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.returnCode_ = returnCode_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.returnMessage_ = returnMessage_;
                result.bitField0_ = to_bitField0_;
                // Tells the base class that a message was built, which marks this builder clean
                // when it belongs to a parent.
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            /**
             * These reflective overrides only narrow the return type to Builder so that calls can
             * be chained.
             */
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            /**
             * Takes the typed path when the other message is a QueryData; any other message goes
             * through the base class's reflective merge.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof QueryData) {
                    return mergeFrom((QueryData) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merge rules: a set string field in other overwrites the one here, an unset one
             * leaves it alone, and querySubject is merged rather than replaced. For example,
             * merging {appId="b"} into {mackey="a", appId="x"} gives {mackey="a", appId="b"}.
             */
            public Builder mergeFrom(QueryData other) {
                // Reference check only: merging the shared empty instance changes nothing.
                if (other == QueryData.getDefaultInstance()) {
                    return this;
                }
                if (other.hasMackey()) {
                    bitField0_ |= 0x00000001;
                    // Copies the raw stored form directly, so no decode or encode happens during a
                    // merge.
                    mackey_ = other.mackey_;
                    onChanged();
                }
                if (other.hasAppId()) {
                    bitField0_ |= 0x00000002;
                    appId_ = other.appId_;
                    onChanged();
                }
                if (other.hasInterfaceCode()) {
                    bitField0_ |= 0x00000004;
                    interfaceCode_ = other.interfaceCode_;
                    onChanged();
                }
                if (other.hasQuerySubject()) {
                    // Delegates to mergeQuerySubject so that an existing nested value is combined
                    // with the incoming one.
                    mergeQuerySubject(other.getQuerySubject());
                }
                if (other.hasReturnCode()) {
                    bitField0_ |= 0x00000010;
                    returnCode_ = other.returnCode_;
                    onChanged();
                }
                if (other.hasReturnMessage()) {
                    bitField0_ |= 0x00000020;
                    returnMessage_ = other.returnMessage_;
                    onChanged();
                }
                // Unknown fields from both sides are combined rather than replaced.
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            /**
             * Same required-field rules as QueryData.isInitialized, but recomputed on every call
             * because a builder keeps changing.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasMackey()) {
                    return false;
                }
                if (!hasAppId()) {
                    return false;
                }
                if (!hasInterfaceCode()) {
                    return false;
                }
                if (hasQuerySubject()) {
                    if (!getQuerySubject().isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Parses into a temporary message and merges that into this builder. On a parse error,
             * the partly read message is still merged in the finally block before the error is
             * rethrown, so fields read before the failure stay applied. unwrapIOException rethrows
             * the underlying IOException when the failure came from the stream.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                QueryData parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (QueryData) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * The builder's own presence mask, which buildPartial copies into the message.
             */
            private int bitField0_;

            /**
             * Starts as "" with bit 0x01 clear, so an untouched builder reads as empty and unset.
             */
            private Object mackey_ = "";


            public boolean hasMackey() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }


            /**
             * Same lazy decode as the message's getter, caching the String only when the bytes are
             * valid UTF-8.
             */
            public String getMackey() {
                Object ref = mackey_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        mackey_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }


            /**
             * Encodes a stored String once and keeps the bytes in mackey_.
             */
            public ByteString
            getMackeyBytes() {
                Object ref = mackey_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    mackey_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            /**
             * Rejects null with NullPointerException. An empty string is accepted and still marks
             * the field present, which satisfies the required-field check.
             */
            public Builder setMackey(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                mackey_ = value;
                onChanged();
                return this;
            }


            /**
             * Clears bit 0x01 and restores "", the default instance's value. After this, build()
             * fails until mackey is set again.
             */
            public Builder clearMackey() {
                bitField0_ = (bitField0_ & ~0x00000001);
                mackey_ = getDefaultInstance().getMackey();
                onChanged();
                return this;
            }


            /**
             * Stores the bytes as given without checking UTF-8. An invalid sequence is noticed
             * only when getMackey decodes it.
             */
            public Builder setMackeyBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                mackey_ = value;
                onChanged();
                return this;
            }

            /**
             * Field 2 storage in the builder, empty and unset to begin with.
             */
            private Object appId_ = "";


            public boolean hasAppId() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }


            public String getAppId() {
                Object ref = appId_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        appId_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }


            public ByteString
            getAppIdBytes() {
                Object ref = appId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    appId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            /**
             * Null is rejected, and any string including "" marks appId present.
             */
            public Builder setAppId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                appId_ = value;
                onChanged();
                return this;
            }


            /**
             * Clears bit 0x02 and restores "", which makes the builder uninitialized again.
             */
            public Builder clearAppId() {
                bitField0_ = (bitField0_ & ~0x00000002);
                appId_ = getDefaultInstance().getAppId();
                onChanged();
                return this;
            }


            /**
             * Stores the raw bytes for appId without validation.
             */
            public Builder setAppIdBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                appId_ = value;
                onChanged();
                return this;
            }

            /**
             * Field 3 storage in the builder, empty and unset to begin with.
             */
            private Object interfaceCode_ = "";


            public boolean hasInterfaceCode() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }


            public String getInterfaceCode() {
                Object ref = interfaceCode_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        interfaceCode_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }


            public ByteString
            getInterfaceCodeBytes() {
                Object ref = interfaceCode_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    interfaceCode_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            /**
             * Null is rejected, and any other string sets bit 0x04.
             */
            public Builder setInterfaceCode(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                interfaceCode_ = value;
                onChanged();
                return this;
            }


            /**
             * Clears bit 0x04 and restores "". build() then fails until interfaceCode is set.
             */
            public Builder clearInterfaceCode() {
                bitField0_ = (bitField0_ & ~0x00000004);
                interfaceCode_ = getDefaultInstance().getInterfaceCode();
                onChanged();
                return this;
            }


            /**
             * Stores the raw bytes for interfaceCode without validation.
             */
            public Builder setInterfaceCodeBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                interfaceCode_ = value;
                onChanged();
                return this;
            }

            /**
             * Plain-message storage used until a nested builder is requested; null means nothing
             * is stored.
             */
            private QuerySubject querySubject_ = null;
            /**
             * Created lazily by getQuerySubjectFieldBuilder. Once it exists, it holds the nested
             * value and querySubject_ stays null.
             */
            private SingleFieldBuilderV3<
                    QuerySubject, QuerySubject.Builder, QuerySubjectOrBuilder> querySubjectBuilder_;


            public boolean hasQuerySubject() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }


            /**
             * Reads from whichever storage is active and returns the default instance when nothing
             * is stored.
             */
            public QuerySubject getQuerySubject() {
                if (querySubjectBuilder_ == null) {
                    return querySubject_ == null ? QuerySubject.getDefaultInstance() : querySubject_;
                } else {
                    return querySubjectBuilder_.getMessage();
                }
            }


            /**
             * Replaces the nested message outright and sets bit 0x08. On the plain-field path,
             * null is rejected.
             */
            public Builder setQuerySubject(QuerySubject value) {
                if (querySubjectBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    querySubject_ = value;
                    onChanged();
                } else {
                    querySubjectBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000008;
                return this;
            }


            /**
             * Calls build() on the given builder, which throws if that QuerySubject lacks its
             * required businessId.
             */
            public Builder setQuerySubject(
                    QuerySubject.Builder builderForValue) {
                if (querySubjectBuilder_ == null) {
                    querySubject_ = builderForValue.build();
                    onChanged();
                } else {
                    querySubjectBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000008;
                return this;
            }


            /**
             * Merges into the existing value only when one is present and is not the shared
             * default instance; otherwise the incoming message is stored as it is. buildPartial
             * keeps the merged result even if businessId is still unset.
             */
            public Builder mergeQuerySubject(QuerySubject value) {
                if (querySubjectBuilder_ == null) {
                    if (((bitField0_ & 0x00000008) == 0x00000008) &&
                            querySubject_ != null &&
                            querySubject_ != QuerySubject.getDefaultInstance()) {
                        querySubject_ =
                                QuerySubject.newBuilder(querySubject_).mergeFrom(value).buildPartial();
                    } else {
                        querySubject_ = value;
                    }
                    onChanged();
                } else {
                    querySubjectBuilder_.mergeFrom(value);
                }
                bitField0_ |= 0x00000008;
                return this;
            }


            /**
             * Drops the nested value from whichever storage holds it and clears bit 0x08.
             */
            public Builder clearQuerySubject() {
                if (querySubjectBuilder_ == null) {
                    querySubject_ = null;
                    onChanged();
                } else {
                    querySubjectBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000008);
                return this;
            }


            /**
             * Marks the field present immediately, even if the caller never sets anything on the
             * returned builder. It also switches storage to the field builder, so later edits to
             * the returned builder reach this one.
             */
            public QuerySubject.Builder getQuerySubjectBuilder() {
                bitField0_ |= 0x00000008;
                onChanged();
                return getQuerySubjectFieldBuilder().getBuilder();
            }


            /**
             * Returns a live view from the nested builder when one exists, which avoids building a
             * message.
             */
            public QuerySubjectOrBuilder getQuerySubjectOrBuilder() {
                if (querySubjectBuilder_ != null) {
                    return querySubjectBuilder_.getMessageOrBuilder();
                } else {
                    return querySubject_ == null ?
                            QuerySubject.getDefaultInstance() : querySubject_;
                }
            }

            /**
             * On the first call, moves the current value into a SingleFieldBuilderV3 and nulls
             * querySubject_ so that only one place holds it. getParentForChildren links the nested
             * builder to this one, so edits made there mark this builder changed.
             */
            private SingleFieldBuilderV3<
                    QuerySubject, QuerySubject.Builder, QuerySubjectOrBuilder>
            getQuerySubjectFieldBuilder() {
                if (querySubjectBuilder_ == null) {
                    querySubjectBuilder_ = new SingleFieldBuilderV3<
                            QuerySubject, QuerySubject.Builder, QuerySubjectOrBuilder>(
                            getQuerySubject(),
                            getParentForChildren(),
                            isClean());
                    querySubject_ = null;
                }
                return querySubjectBuilder_;
            }

            /**
             * Optional field 5, bit 0x10, handled otherwise exactly like mackey_.
             */
            private Object returnCode_ = "";


            public boolean hasReturnCode() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }


            public String getReturnCode() {
                Object ref = returnCode_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        returnCode_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }


            public ByteString
            getReturnCodeBytes() {
                Object ref = returnCode_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    returnCode_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            /**
             * Null is rejected, and any string including "" marks returnCode present.
             */
            public Builder setReturnCode(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                returnCode_ = value;
                onChanged();
                return this;
            }


            /**
             * Clears bit 0x10 and restores "".
             */
            public Builder clearReturnCode() {
                bitField0_ = (bitField0_ & ~0x00000010);
                returnCode_ = getDefaultInstance().getReturnCode();
                onChanged();
                return this;
            }


            /**
             * Stores the raw bytes for returnCode without validation.
             */
            public Builder setReturnCodeBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                returnCode_ = value;
                onChanged();
                return this;
            }

            /**
             * Optional field 6, bit 0x20.
             */
            private Object returnMessage_ = "";


            public boolean hasReturnMessage() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }


            public String getReturnMessage() {
                Object ref = returnMessage_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        returnMessage_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }


            public ByteString
            getReturnMessageBytes() {
                Object ref = returnMessage_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    returnMessage_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            /**
             * Null is rejected, and any other string sets bit 0x20.
             */
            public Builder setReturnMessage(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                returnMessage_ = value;
                onChanged();
                return this;
            }


            /**
             * Clears bit 0x20 and restores "".
             */
            public Builder clearReturnMessage() {
                bitField0_ = (bitField0_ & ~0x00000020);
                returnMessage_ = getDefaultInstance().getReturnMessage();
                onChanged();
                return this;
            }


            /**
             * Stores the raw bytes for returnMessage without validation.
             */
            public Builder setReturnMessageBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                returnMessage_ = value;
                onChanged();
                return this;
            }

            /**
             * Narrows the return type to Builder; the behaviour is the base class's.
             */
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


        }


        /**
         * Shared empty message: every string is "", no presence bit is set and querySubject is
         * null. The identity comparisons in toBuilder and mergeFrom depend on this single
         * instance.
         */
        private static final QueryData DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new QueryData();
        }

        public static QueryData getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Stateless parser whose only work here is running the parsing constructor. The
         * AbstractParser base supplies the required-field check and the input-source variants that
         * the parseFrom methods call.
         */
        @Deprecated
        public static final Parser<QueryData>
                PARSER = new AbstractParser<QueryData>() {
            @Override
            public QueryData parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new QueryData(input, extensionRegistry);
            }
        };

        /**
         * Returns the same object as the PARSER field.
         */
        public static Parser<QueryData> parser() {
            return PARSER;
        }

        @Override
        public Parser<QueryData> getParserForType() {
            return PARSER;
        }

        @Override
        public QueryData getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Read-only view shared by QuerySubject and its Builder. All three fields are strings with
         * the same has, get and getBytes trio.
         */
        public interface QuerySubjectOrBuilder extends
                MessageOrBuilder {


            boolean hasBusinessId();

            String getBusinessId();


            ByteString
            getBusinessIdBytes();


            boolean hasDataSaveCode();

            String getDataSaveCode();


            ByteString
            getDataSaveCodeBytes();


            boolean hasDataFingerPrint();

            String getDataFingerPrint();


            ByteString
            getDataFingerPrintBytes();

        }

        /**
         * Nested message with three string fields: businessId (number 1, bit 0x01, required),
         * dataSaveCode (2, bit 0x02) and dataFingerPrint (3, bit 0x04). Its structure mirrors
         * QueryData's, without a nested message of its own.
         */
        public static final class QuerySubject extends
                GeneratedMessageV3 implements
                QuerySubjectOrBuilder {
            private static final long serialVersionUID = 0L;

            private QuerySubject(GeneratedMessageV3.Builder<?> builder) {
                super(builder);
            }

            /**
             * All fields start as "" with no presence bits; this is how DEFAULT_INSTANCE and the
             * start of every parse are built.
             */
            private QuerySubject() {
                businessId_ = "";
                dataSaveCode_ = "";
                dataFingerPrint_ = "";
            }

            @Override
            public final UnknownFieldSet
            getUnknownFields() {
                return this.unknownFields;
            }

            /**
             * Same tag loop as QueryData's parsing constructor. Tags 10, 18 and 26 carry fields 1
             * to 3, any other tag goes to unknownFields, and 0 ends the message.
             */
            private QuerySubject(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                this();
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(
                                        input, unknownFields,
                                        extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                // Raw bytes are stored, and decoding waits until getBusinessId.
                                ByteString bs = input.readBytes();
                                this.bitField0_ |= 0x00000001;
                                businessId_ = bs;
                                break;
                            }
                            case 18: {
                                ByteString bs = input.readBytes();
                                this.bitField0_ |= 0x00000002;
                                dataSaveCode_ = bs;
                                break;
                            }
                            case 26: {
                                ByteString bs = input.readBytes();
                                this.bitField0_ |= 0x00000004;
                                dataFingerPrint_ = bs;
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // The partial message is attached so that a merging builder can keep what was
                    // read.
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(
                            e).setUnfinishedMessage(this);
                } finally {
                    // Runs whether or not parsing failed, so the unknown fields read so far are
                    // always kept.
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                }
            }

            /**
             * Index 0 among QueryData's nested types, filled by the outer static initializer.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                QuerySubject.class, Builder.class);
            }

            /**
             * Presence mask for the three fields.
             */
            private int bitField0_;
            public static final int BUSINESSID_FIELD_NUMBER = 1;
            /**
             * Holds a String or a ByteString, swapped and cached by the getters, with volatile so
             * the swap is visible across threads.
             */
            private volatile Object businessId_;


            public boolean hasBusinessId() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }


            /**
             * Decodes stored bytes and keeps the String only for valid UTF-8.
             */
            public String getBusinessId() {
                Object ref = businessId_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        businessId_ = s;
                    }
                    return s;
                }
            }


            /**
             * Encodes a stored String once and keeps the bytes.
             */
            public ByteString
            getBusinessIdBytes() {
                Object ref = businessId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    businessId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int DATASAVECODE_FIELD_NUMBER = 2;
            /**
             * Field 2, optional, bit 0x02.
             */
            private volatile Object dataSaveCode_;


            public boolean hasDataSaveCode() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }


            public String getDataSaveCode() {
                Object ref = dataSaveCode_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        dataSaveCode_ = s;
                    }
                    return s;
                }
            }


            public ByteString
            getDataSaveCodeBytes() {
                Object ref = dataSaveCode_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    dataSaveCode_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int DATAFINGERPRINT_FIELD_NUMBER = 3;
            /**
             * Field 3, optional, bit 0x04.
             */
            private volatile Object dataFingerPrint_;


            public boolean hasDataFingerPrint() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }


            public String getDataFingerPrint() {
                Object ref = dataFingerPrint_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        dataFingerPrint_ = s;
                    }
                    return s;
                }
            }


            public ByteString
            getDataFingerPrintBytes() {
                Object ref = dataFingerPrint_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    dataFingerPrint_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Memoized required-field check: -1 means unknown, 0 false and 1 true.
             */
            private byte memoizedIsInitialized = -1;

            @Override
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) {
                    return true;
                }
                if (isInitialized == 0) {
                    return false;
                }

                // businessId is the only required field; the other two may be absent.
                if (!hasBusinessId()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Writes the set fields in order 1 to 3, then the unknown fields.
             */
            @Override
            public void writeTo(CodedOutputStream output)
                    throws IOException {
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    GeneratedMessageV3.writeString(output, 1, businessId_);
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    GeneratedMessageV3.writeString(output, 2, dataSaveCode_);
                }
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    GeneratedMessageV3.writeString(output, 3, dataFingerPrint_);
                }
                unknownFields.writeTo(output);
            }

            /**
             * Cached after the first call, with -1 meaning not computed. An empty message with no
             * unknown fields measures 0 bytes.
             */
            @Override
            public int getSerializedSize() {
                int size = memoizedSize;
                if (size != -1) {
                    return size;
                }

                size = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    size += GeneratedMessageV3.computeStringSize(1, businessId_);
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    size += GeneratedMessageV3.computeStringSize(2, dataSaveCode_);
                }
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    size += GeneratedMessageV3.computeStringSize(3, dataFingerPrint_);
                }
                size += unknownFields.getSerializedSize();
                memoizedSize = size;
                return size;
            }

            /**
             * Compares presence and value field by field, plus the unknown fields. Decoded strings
             * are compared, so String and ByteString storage of the same text match.
             */
            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof QuerySubject)) {
                    return super.equals(obj);
                }
                QuerySubject other = (QuerySubject) obj;

                boolean result = true;
                result = result && (hasBusinessId() == other.hasBusinessId());
                if (hasBusinessId()) {
                    result = result && getBusinessId()
                            .equals(other.getBusinessId());
                }
                result = result && (hasDataSaveCode() == other.hasDataSaveCode());
                if (hasDataSaveCode()) {
                    result = result && getDataSaveCode()
                            .equals(other.getDataSaveCode());
                }
                result = result && (hasDataFingerPrint() == other.hasDataFingerPrint());
                if (hasDataFingerPrint()) {
                    result = result && getDataFingerPrint()
                            .equals(other.getDataFingerPrint());
                }
                result = result && unknownFields.equals(other.unknownFields);
                return result;
            }

            /**
             * Same hashing scheme as QueryData, applied to three fields; 0 again means not yet
             * computed.
             */
            @Override
            public int hashCode() {
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                int hash = 41;
                hash = (19 * hash) + getDescriptor().hashCode();
                if (hasBusinessId()) {
                    hash = (37 * hash) + BUSINESSID_FIELD_NUMBER;
                    hash = (53 * hash) + getBusinessId().hashCode();
                }
                if (hasDataSaveCode()) {
                    hash = (37 * hash) + DATASAVECODE_FIELD_NUMBER;
                    hash = (53 * hash) + getDataSaveCode().hashCode();
                }
                if (hasDataFingerPrint()) {
                    hash = (37 * hash) + DATAFINGERPRINT_FIELD_NUMBER;
                    hash = (53 * hash) + getDataFingerPrint().hashCode();
                }
                hash = (29 * hash) + unknownFields.hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            /**
             * Checks businessId after parsing and throws if it is missing.
             */
            public static QuerySubject parseFrom(
                    ByteBuffer data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static QuerySubject parseFrom(
                    ByteBuffer data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static QuerySubject parseFrom(ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static QuerySubject parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static QuerySubject parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static QuerySubject parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static QuerySubject parseFrom(InputStream input)
                    throws IOException {
                return GeneratedMessageV3
                        .parseWithIOException(PARSER, input);
            }

            public static QuerySubject parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessageV3
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            /**
             * Length-prefixed read that returns null at the end of the stream.
             */
            public static QuerySubject parseDelimitedFrom(InputStream input)
                    throws IOException {
                return GeneratedMessageV3
                        .parseDelimitedWithIOException(PARSER, input);
            }

            public static QuerySubject parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessageV3
                        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static QuerySubject parseFrom(
                    CodedInputStream input)
                    throws IOException {
                return GeneratedMessageV3
                        .parseWithIOException(PARSER, input);
            }

            public static QuerySubject parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessageV3
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override
            public Builder newBuilderForType() {
                return newBuilder();
            }

            /**
             * A fresh empty builder obtained through the default instance.
             */
            public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static Builder newBuilder(QuerySubject prototype) {
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            /**
             * The default instance gets a plain new builder; any other instance is merged into
             * one.
             */
            @Override
            public Builder toBuilder() {
                return this == DEFAULT_INSTANCE
                        ? new Builder() : new Builder().mergeFrom(this);
            }

            @Override
            protected Builder newBuilderForType(
                    BuilderParent parent) {
                Builder builder = new Builder(parent);
                return builder;
            }


            /**
             * Mutable counterpart of QuerySubject with the same bit layout. It has no nested
             * message, so no field builders are involved.
             */
            public static final class Builder extends
                    GeneratedMessageV3.Builder<Builder> implements
                    QuerySubjectOrBuilder {
                public static final Descriptors.Descriptor
                getDescriptor() {
                    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
                }

                @Override
                protected FieldAccessorTable
                internalGetFieldAccessorTable() {
                    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(
                                    QuerySubject.class, Builder.class);
                }


                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private Builder(
                        BuilderParent parent) {
                    super(parent);
                    maybeForceBuilderInitialization();
                }

                /**
                 * There is nothing to create eagerly, because every field here is a plain string.
                 */
                private void maybeForceBuilderInitialization() {
                    if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    }
                }

                /**
                 * Resets all three fields to "" and clears their bits.
                 */
                @Override
                public Builder clear() {
                    super.clear();
                    businessId_ = "";
                    bitField0_ = (bitField0_ & ~0x00000001);
                    dataSaveCode_ = "";
                    bitField0_ = (bitField0_ & ~0x00000002);
                    dataFingerPrint_ = "";
                    bitField0_ = (bitField0_ & ~0x00000004);
                    return this;
                }

                @Override
                public Descriptors.Descriptor
                getDescriptorForType() {
                    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
                }

                @Override
                public QuerySubject getDefaultInstanceForType() {
                    return QuerySubject.getDefaultInstance();
                }

                /**
                 * Throws when businessId is unset, which buildPartial does not do.
                 */
                @Override
                public QuerySubject build() {
                    QuerySubject result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Copies values unconditionally and presence bits only where they are set.
                 */
                @Override
                public QuerySubject buildPartial() {
                    QuerySubject result = new QuerySubject(this);
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.businessId_ = businessId_;
                    if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.dataSaveCode_ = dataSaveCode_;
                    if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.dataFingerPrint_ = dataFingerPrint_;
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                @Override
                public Builder clone() {
                    return super.clone();
                }

                @Override
                public Builder setField(
                        Descriptors.FieldDescriptor field,
                        Object value) {
                    return super.setField(field, value);
                }

                @Override
                public Builder clearField(
                        Descriptors.FieldDescriptor field) {
                    return super.clearField(field);
                }

                @Override
                public Builder clearOneof(
                        Descriptors.OneofDescriptor oneof) {
                    return super.clearOneof(oneof);
                }

                @Override
                public Builder setRepeatedField(
                        Descriptors.FieldDescriptor field,
                        int index, Object value) {
                    return super.setRepeatedField(field, index, value);
                }

                @Override
                public Builder addRepeatedField(
                        Descriptors.FieldDescriptor field,
                        Object value) {
                    return super.addRepeatedField(field, value);
                }

                /**
                 * Typed merge for a QuerySubject, reflective merge for any other message.
                 */
                @Override
                public Builder mergeFrom(Message other) {
                    if (other instanceof QuerySubject) {
                        return mergeFrom((QuerySubject) other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                /**
                 * Set fields in other overwrite this builder's, unset ones are left untouched, and
                 * unknown fields are combined.
                 */
                public Builder mergeFrom(QuerySubject other) {
                    if (other == QuerySubject.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasBusinessId()) {
                        bitField0_ |= 0x00000001;
                        businessId_ = other.businessId_;
                        onChanged();
                    }
                    if (other.hasDataSaveCode()) {
                        bitField0_ |= 0x00000002;
                        dataSaveCode_ = other.dataSaveCode_;
                        onChanged();
                    }
                    if (other.hasDataFingerPrint()) {
                        bitField0_ |= 0x00000004;
                        dataFingerPrint_ = other.dataFingerPrint_;
                        onChanged();
                    }
                    this.mergeUnknownFields(other.unknownFields);
                    onChanged();
                    return this;
                }

                /**
                 * Recomputed on each call: true exactly when businessId is present.
                 */
                @Override
                public final boolean isInitialized() {
                    if (!hasBusinessId()) {
                        return false;
                    }
                    return true;
                }

                /**
                 * On a parse error, whatever was read is merged in before the exception is
                 * rethrown.
                 */
                @Override
                public Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    QuerySubject parsedMessage = null;
                    try {
                        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (QuerySubject) e.getUnfinishedMessage();
                        throw e.unwrapIOException();
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                private int bitField0_;

                private Object businessId_ = "";


                public boolean hasBusinessId() {
                    return ((bitField0_ & 0x00000001) == 0x00000001);
                }


                public String getBusinessId() {
                    Object ref = businessId_;
                    if (!(ref instanceof String)) {
                        ByteString bs =
                                (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            businessId_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }


                public ByteString
                getBusinessIdBytes() {
                    Object ref = businessId_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        businessId_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }


                /**
                 * Null is rejected. "" counts as present and satisfies the required check.
                 */
                public Builder setBusinessId(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    businessId_ = value;
                    onChanged();
                    return this;
                }


                /**
                 * Restores "" and clears bit 0x01, which makes build() fail until businessId is
                 * set again.
                 */
                public Builder clearBusinessId() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    businessId_ = getDefaultInstance().getBusinessId();
                    onChanged();
                    return this;
                }


                /**
                 * Stores the bytes without UTF-8 validation.
                 */
                public Builder setBusinessIdBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    businessId_ = value;
                    onChanged();
                    return this;
                }

                private Object dataSaveCode_ = "";


                public boolean hasDataSaveCode() {
                    return ((bitField0_ & 0x00000002) == 0x00000002);
                }


                public String getDataSaveCode() {
                    Object ref = dataSaveCode_;
                    if (!(ref instanceof String)) {
                        ByteString bs =
                                (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            dataSaveCode_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }


                public ByteString
                getDataSaveCodeBytes() {
                    Object ref = dataSaveCode_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        dataSaveCode_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }


                /**
                 * Null is rejected, and any other string sets bit 0x02.
                 */
                public Builder setDataSaveCode(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000002;
                    dataSaveCode_ = value;
                    onChanged();
                    return this;
                }


                /**
                 * Clears bit 0x02 and restores "".
                 */
                public Builder clearDataSaveCode() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    dataSaveCode_ = getDefaultInstance().getDataSaveCode();
                    onChanged();
                    return this;
                }


                public Builder setDataSaveCodeBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000002;
                    dataSaveCode_ = value;
                    onChanged();
                    return this;
                }

                private Object dataFingerPrint_ = "";


                public boolean hasDataFingerPrint() {
                    return ((bitField0_ & 0x00000004) == 0x00000004);
                }


                public String getDataFingerPrint() {
                    Object ref = dataFingerPrint_;
                    if (!(ref instanceof String)) {
                        ByteString bs =
                                (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            dataFingerPrint_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }


                public ByteString
                getDataFingerPrintBytes() {
                    Object ref = dataFingerPrint_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        dataFingerPrint_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }


                /**
                 * Null is rejected, and any other string sets bit 0x04.
                 */
                public Builder setDataFingerPrint(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    dataFingerPrint_ = value;
                    onChanged();
                    return this;
                }


                /**
                 * Clears bit 0x04 and restores "".
                 */
                public Builder clearDataFingerPrint() {
                    bitField0_ = (bitField0_ & ~0x00000004);
                    dataFingerPrint_ = getDefaultInstance().getDataFingerPrint();
                    onChanged();
                    return this;
                }


                public Builder setDataFingerPrintBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    dataFingerPrint_ = value;
                    onChanged();
                    return this;
                }

                @Override
                public final Builder setUnknownFields(
                        final UnknownFieldSet unknownFields) {
                    return super.setUnknownFields(unknownFields);
                }

                @Override
                public final Builder mergeUnknownFields(
                        final UnknownFieldSet unknownFields) {
                    return super.mergeUnknownFields(unknownFields);
                }


            }


            /**
             * Shared empty QuerySubject that getQuerySubject returns when the field is absent.
             */
            private static final QuerySubject DEFAULT_INSTANCE;

            static {
                DEFAULT_INSTANCE = new QuerySubject();
            }

            public static QuerySubject getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Runs the parsing constructor, and AbstractParser supplies the rest.
             */
            @Deprecated
            public static final Parser<QuerySubject>
                    PARSER = new AbstractParser<QuerySubject>() {
                @Override
                public QuerySubject parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new QuerySubject(input, extensionRegistry);
                }
            };

            public static Parser<QuerySubject> parser() {
                return PARSER;
            }

            @Override
            public Parser<QuerySubject> getParserForType() {
                return PARSER;
            }

            @Override
            public QuerySubject getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

        }

    }

    /**
     * Descriptors and accessor tables are filled once by the static initializer below. The message
     * classes read them through getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_com_pelraRen_model_QueryData_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelraRen_model_QueryData_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable;

    /**
     * Returns the file descriptor assigned during static initialization.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Not final because it is assigned inside the assigner callback rather than directly by the
     * initializer.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor of queryData.proto
        String[] descriptorData = {
                "\n\017queryData.proto\022\022com.pelraRen.model\"\201\002" +
                        "\n\tQueryData\022\016\n\006mackey\030\001 \002(\t\022\r\n\005appId\030\002 \002" +
                        "(\t\022\025\n\rinterfaceCode\030\003 \002(\t\022@\n\014querySubjec" +
                        "t\030\004 \001(\0132*.com.pelraRen.model.QueryData.Qu" +
                        "erySubject\022\022\n\nreturnCode\030\005 \001(\t\022\025\n\rreturn" +
                        "Message\030\006 \001(\t\032Q\n\014QuerySubject\022\022\n\nbusiness" +
                        "Id\030\001 \002(\t\022\024\n\014dataSaveCode\030\002 \001(\t\022\027\n\017dataFin" +
                        "gerPrint\030\003 \001(\tB$\n\022com.pelraRen.modelB\016Quer" +
                        "yDataProto"
        };
        // The library calls this with the built FileDescriptor. Storing it here is what lets the
        // getDescriptor calls that follow return a value, and returning null means no extension
        // registry is needed.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    @Override
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Builds the descriptor from the serialized data above with an empty dependency array,
        // then invokes the assigner.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        }, assigner);
        // Must run after the build call, because getDescriptor returns null until the assigner has
        // run. Index 0 selects the first top-level message type.
        internal_static_com_pelraRen_model_QueryData_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are accessor stems in field order. Reflection finds methods such as getMackey
        // and hasMackey from them, so renaming an accessor means changing its entry here as well.
        internal_static_com_pelraRen_model_QueryData_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelraRen_model_QueryData_descriptor,
                new String[]{"Mackey", "AppId", "InterfaceCode", "QuerySubject", "ReturnCode", "ReturnMessage",});
        // Nested type 0 under the QueryData descriptor.
        internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor =
                internal_static_com_pelraRen_model_QueryData_descriptor.getNestedTypes().get(0);
        // Accessor stems for QuerySubject's three fields, in field order.
        internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor,
                new String[]{"BusinessId", "DataSaveCode", "DataFingerPrint",});
    }
}
