/*
 * Keeps a tablet fragment's toolbar colour in step with the positioning preference. While the
 * fragment is resumed it listens for preference changes and repaints when the positioning_enabled
 * key changes. onResume also repaints once from the stored value, because changes made while
 * paused are not heard. Subclasses supply the toolbar through getToolbar and may extend updateUi.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.content.SharedPreferences;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.UiUtils;

public abstract class BaseToolbarTabletFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onResume() {
        super.onResume();
        GenericPreference.getPreferences().registerOnSharedPreferenceChangeListener(this);
        updateUi(GenericPreference.getPositioningEnabled());
    }

    @Override
    public void onPause() {
        super.onPause();
        GenericPreference.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Changes to other keys are ignored; the default false applies only when the key is
        // absent.
        if ("positioning_enabled".equals(key)) {
            onPositioningEnabledChanged(sharedPreferences.getBoolean(key, false));
        }
    }

    protected void onPositioningEnabledChanged(boolean positioningEnabled) {
        updateUi(positioningEnabled);
    }

    protected void updateUi(boolean positioningEnabled) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setBackgroundResource(positioningEnabled ? R.color.colorPrimary : R.color.privateMode);
        }

        // getActivity is dereferenced here, so updateUi needs the fragment to be attached; the
        // status bar is refreshed even when getToolbar returns null.
        UiUtils.setStatusBarColor(getContext(), getActivity().getWindow());
    }

    protected abstract Toolbar getToolbar();
}
