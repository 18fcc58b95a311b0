/*
 * Mutable record of an application file: an id, a path, and int codes for file type and content
 * type. A new instance starts with an empty path, ZIP and UI_LOG. Equality and hashing use all
 * four values.
 */
package eu.lanmetix.dta.datatypes;

public class DTAApplicationFile {
    private long mId;
    private String mPath = "";
    /**
     * Type and content type are plain ints, and the setters accept any value, not only the
     * constants in the nested classes.
     */
    private int mType = Type.ZIP;
    private int mContentType = ContentType.UI_LOG;

    /**
     * The id of this file
     *
     * @return the id
     */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DTAApplicationFile that = (DTAApplicationFile) o;

        if (mId != that.mId) return false;
        if (mType != that.mType) return false;
        if (mContentType != that.mContentType) return false;
        // Compares paths in a null-safe way, since setPath accepts null.
        return mPath != null ? mPath.equals(that.mPath) : that.mPath == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves: id 5 gives 5, and id
        // 2^32 gives 1.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        result = 31 * result + mType;
        result = 31 * result + mContentType;
        return result;
    }

    @Override
    public String toString() {
        return "DTAApplicationFile{" +
                "mId=" + mId +
                ", mPath='" + mPath + '\'' +
                ", mType=" + mType +
                ", mContentType=" + mContentType +
                '}';
    }

    /**
     * Inner classes that serve only as holders of int constants.
     */
    public class Type {
        public static final int ZIP = 13;
    }

    public class ContentType {
        public static final int UI_LOG = 2;
    }
}
