/*
 * Mutable description of one attached file: where it came from, its Uri, its original path, the
 * path of its copy and whether it is ready for upload. Setters store any value without checks, and
 * toString prints every field.
 */
package eu.lanmetix.dta.datatypes;

import android.net.Uri;

public class AttachedFile {

    private Type mType;
    private Uri mUri;
    private String mOrigPath;
    private String mCopyPath;
    /**
     * False until setReadyForUpload(true) is called. The other fields start null.
     */
    private boolean mReadyForUpload;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public String getOrigPath() {
        return mOrigPath;
    }

    public void setOrigPath(String origPath) {
        mOrigPath = origPath;
    }

    public String getCopyPath() {
        return mCopyPath;
    }

    public void setCopyPath(String copyPath) {
        mCopyPath = copyPath;
    }

    public boolean isReadyForUpload() {
        return mReadyForUpload;
    }

    public void setReadyForUpload(boolean readyForUpload) {
        mReadyForUpload = readyForUpload;
    }

    @Override
    public String toString() {
        return "AttachedFile{" +
                "mType=" + mType +
                ", mUri=" + mUri +
                ", mOrigPath='" + mOrigPath + '\'' +
                ", mCopyPath='" + mCopyPath + '\'' +
                ", mReadyForUpload=" + mReadyForUpload +
                '}';
    }

    /**
     * The four sources the type field can name.
     */
    public enum Type {IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY, SCANNED_DOCUMENT, SIGNATURE}
}
