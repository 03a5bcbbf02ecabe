/*
 * Fills the settings screen from the landscape preference resource, with no listeners or click
 * handling of its own.
 */
package net.syrofen.firmtouch;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class FTPrefFragmentLandscape extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.ft_preference_landscape, rootKey);
    }
}
