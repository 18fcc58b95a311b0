/*
 * Holds the time, macro, version and raw field bytes of a reply. Instances come from the nested
 * builder, which refuses an object that lacks a time, macro or version. Equality and hashing use
 * all four values, and the byte array is compared by content.
 */
package eu.lanmetix.dta.datatypes;

import java.util.Arrays;

public class AssignmentReply {

    /**
     * Boxed so that null marks a value that was never set. build checks these three, while mFields
     * may stay null.
     */
    private Long mTime;
    private Short mMacro;
    private Short mVersion;
    private byte[] mFields;

    /**
     * Unboxes mTime, so it throws NullPointerException on an instance made with the implicit
     * constructor whose time was never set. The two short getters behave the same way.
     */
    public long getTime() {
        return mTime;
    }

    public short getMacro() {
        return mMacro;
    }

    public short getVersion() {
        return mVersion;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in equals and
     * hashCode.
     */
    public byte[] getFields() {
        return mFields;
    }

    public static AssignmentReplyBuilder newAssignmentReplyBuilder() {
        return new AssignmentReplyBuilder();
    }

    public static class AssignmentReplyBuilder {
        private final AssignmentReply mAssignmentReply;

        private AssignmentReplyBuilder() {
            // The builder owns one instance from the start and build returns that same instance,
            // so setters called after build still change the object already returned.
            mAssignmentReply = new AssignmentReply();
        }

        public AssignmentReplyBuilder setTime(long time) {
            mAssignmentReply.mTime = time;
            return this;
        }

        public AssignmentReplyBuilder setMacro(short macro) {
            mAssignmentReply.mMacro = macro;
            return this;
        }

        public AssignmentReplyBuilder setVersion(short version) {
            mAssignmentReply.mVersion = version;
            return this;
        }

        public AssignmentReplyBuilder setFields(byte[] fields) {
            mAssignmentReply.mFields = fields;
            return this;
        }

        public AssignmentReply build() {
            // For example, calling setTime and setMacro without setVersion leaves mVersion null
            // and throws here.
            if(mAssignmentReply.mMacro == null || mAssignmentReply.mTime == null || mAssignmentReply.mVersion == null) {
                throw new RuntimeException("Invalid AssignmentReply object. Check that all required fields have been set");
            }
            return mAssignmentReply;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AssignmentReply that = (AssignmentReply) o;

        if (mTime != null ? !mTime.equals(that.mTime) : that.mTime != null) return false;
        if (mMacro != null ? !mMacro.equals(that.mMacro) : that.mMacro != null) return false;
        if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null)
            return false;
        // Arrays.equals treats two null arrays as equal and otherwise compares element by element.
        return Arrays.equals(mFields, that.mFields);

    }

    @Override
    public int hashCode() {
        int result = mTime != null ? mTime.hashCode() : 0;
        result = 31 * result + (mMacro != null ? mMacro.hashCode() : 0);
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 31 * result + (mFields != null ? Arrays.hashCode(mFields) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AssignmentReply{" +
                "mTime=" + mTime +
                ", mMacro=" + mMacro +
                ", mVersion=" + mVersion +
                ", mFields=" + Arrays.toString(mFields) +
                '}';
    }
}
