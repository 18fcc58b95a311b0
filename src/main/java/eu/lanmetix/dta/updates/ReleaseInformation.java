/*
 * Holds one release description read from JSON by Gson, with each field bound to a JSON key by
 * SerializedName. Value equality over all five fields is what LastReleaseGetter uses to decide
 * whether fetched release information is new.
 */
package eu.lanmetix.dta.updates;

import com.google.gson.annotations.SerializedName;

public class ReleaseInformation {

    @SerializedName("name")
    String mName;

    @SerializedName("versionName")
    String mVersionName;

    /**
     * A missing versionCode key leaves the default 0.
     */
    @SerializedName("versionCode")
    int mVersionCode;

    @SerializedName("notes")
    String mReleaseNotes;

    @SerializedName("path")
    String mApkPath;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.mReleaseNotes = releaseNotes;
    }

    public String getApkPath() {
        return mApkPath;
    }

    public void setApkPath(String apkUrl) {
        this.mApkPath = apkUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals a
        // ReleaseInformation.
        if (o == null || getClass() != o.getClass()) return false;

        ReleaseInformation that = (ReleaseInformation) o;

        if (mVersionCode != that.mVersionCode) return false;
        // Each String field is compared null-safely, so two null names count as equal.
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mVersionName != null ? !mVersionName.equals(that.mVersionName) : that.mVersionName != null)
            return false;
        if (mReleaseNotes != null ? !mReleaseNotes.equals(that.mReleaseNotes) : that.mReleaseNotes != null) return false;
        return mApkPath != null ? mApkPath.equals(that.mApkPath) : that.mApkPath == null;

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, combined with factor 31; with all strings null and
        // versionCode 5 the steps give 0, 0, 5, 155 and 4805.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mVersionName != null ? mVersionName.hashCode() : 0);
        result = 31 * result + mVersionCode;
        result = 31 * result + (mReleaseNotes != null ? mReleaseNotes.hashCode() : 0);
        result = 31 * result + (mApkPath != null ? mApkPath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ReleaseInformation{" +
                "mName='" + mName + '\'' +
                ", mVersionName='" + mVersionName + '\'' +
                ", mVersionCode=" + mVersionCode +
                ", mReleaseNotes='" + mReleaseNotes + '\'' +
                ", mApkPath='" + mApkPath + '\'' +
                '}';
    }
}
