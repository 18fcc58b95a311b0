/*
 * Pairs a local file path with a metadata map keyed by string. The constructor and setter keep the
 * map reference passed in, so later changes through that map show up here and in toString.
 */
package eu.lanmetix.dta.datatypes;

import java.util.HashMap;

public class Attachment {
    private String mLocalPath;
    private HashMap<String, Object> mMetadata;

    public Attachment(String localPath, HashMap<String, Object> metadata) {
        mLocalPath = localPath;
        mMetadata = metadata;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public HashMap<String, Object> getMetadata() {
        return mMetadata;
    }

    public void setMetadata(HashMap<String, Object> metadata) {
        mMetadata = metadata;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "mLocalPath='" + mLocalPath + '\'' +
                ", mMetadata=" + mMetadata +
                '}';
    }
}
