/*
 * Builds the main settings screen from a preference resource, shows the build version and the
 * chosen haptic feedback entry as summaries, and acts on taps of certain keys. While the fragment
 * is resumed it listens for shared-preference changes and refreshes the haptic summary on each
 * one. onPause removes that listener, so the two calls must stay paired. Taps on the gestures,
 * export, export_macro and import keys open the gesture editor or pass to FTPref for export and
 * import.
 */
package net.syrofen.firmtouch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class FTPrefFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.ft_preference, rootKey);

        // If the version preference is absent, setSummary throws; the catch logs it and also skips
        // updateSummaries, so the haptic summary stays unset until a later change.
        try {
            Preference version_preference = findPreference("version");
            version_preference.setSummary(BuildConfig.VERSION_NAME + " (Build #" + BuildConfig.VERSION_CODE + ", branch '" + BuildConfig.GIT_BRANCH + "')");

            updateSummaries();

        } catch (NullPointerException e) {
            FTLog.e("FTB2", "Error: null pointer exception during findPreference in onCreatePrefernce, should not happen");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Updates the summary for the haptic feedback preference
     */
    private void updateSummaries() {
        Preference hapticPref = findPreference("hapticfeedback");
        // The instanceof check is also false for a null result, so a screen without this key is
        // skipped rather than failing.
        if (hapticPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) hapticPref;
            hapticPref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        FTLog.d("FTB2", "onSharedPreferenceChaned called");

        // Only this key gets extra logging; every change, whatever its key, still refreshes the
        // summary below.
        if (key.equals("updateNotificationSetting")) {
            FTLog.d("FTB2", "onSharedPreferenceChanged() detected updateNotificationSetting: " + getPreferenceManager().getSharedPreferences().getBoolean("updateNotificationSetting", false));
        }

        updateSummaries();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Reports every click as handled without acting on it; taps are processed in
        // onPreferenceTreeClick.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The superclass result is kept as the return value for keys the switch does not handle.
        boolean retValue = super.onPreferenceTreeClick(preference);
        Context context = getContext();

        if (context == null) {
            FTLog.e("FTB2", "Can't get context in onPreferenceTreeClick");
            return false;
        }

        String key = preference.getKey();
        FTLog.d("FTB2", "onPreferenceTreeClick called");

        // Handled keys set the result to true to mark the tap as consumed; other keys return the
        // superclass result.
        switch (key) {
            case "gestures":
                FTLog.d("FTB2", "launching intent");
                Intent intent = new Intent(context, FTGestureEditorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                retValue = true;
                break;

            case "export":
                FTLog.d("FTB2", "Exporting configuration!");
                FTPref.exportConf(context, getResources(), false);
                retValue = true;
                break;

            case "export_macro":
                FTLog.d("FTB2", "Exporting macro only configuration!");
                FTPref.exportConf(context, getResources(), true);
                retValue = true;
                break;

            case "import":
                FTLog.d("FTB2", "Importing configuration!");
                FTPref.importConf(context, getResources());
                retValue = true;
                break;

            default:
                break;
        }
        return retValue;
    }
}
