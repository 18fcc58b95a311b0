/*
 * Decides from stored release information whether a newer version exists and exposes its APK path
 * and notes.
 */
package eu.lanmetix.dta.updates;

import eu.lanmetix.dta.preference.GenericPreference;

public class UpdateChecker {

    private ReleaseInformation mReleaseInformation;

    public boolean check(int versionCode) {
        final ReleaseInformationParser parser = new ReleaseInformationParser();
        final String releaseStr = GenericPreference.getLastReleaseInformation();
        mReleaseInformation = parser.parse(releaseStr);
        // Installed 41 against stored 42 gives true; equal codes or unparseable data give false.
        return (mReleaseInformation != null && versionCode < mReleaseInformation.getVersionCode());
    }

    public String getLastReleaseRemotePath() {
        final ReleaseInformationParser parser = new ReleaseInformationParser();
        final String releaseStr = GenericPreference.getLastReleaseInformation();
        mReleaseInformation = parser.parse(releaseStr);
        return (mReleaseInformation != null)? mReleaseInformation.getApkPath() : null;
    }

    public String getReleaseNotes() {
        // Uses the object cached by the last check or getLastReleaseRemotePath call; before either
        // it returns "".
        return (mReleaseInformation != null)? mReleaseInformation.getReleaseNotes() : "";
    }
}
