/*
 * This preference screen is loaded from podcast_preferences and keeps each list preference's
 * summary showing its selected entry. The play-mode summary is set on resume. While the fragment
 * is resumed, a shared-preference listener refreshes any list whose value changes.
 */
package com.mivorio.dev689882.app737204;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);
		
		// onResume dereferences this field, so it depends on onCreatePreferences having run first
		// and the key existing on the screen.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// This pairs with the registration in onResume, so no change events reach a paused
			// fragment.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs,
			String key) {
		
		// Keys not on this screen give null, which fails the instanceof check and is ignored.
		Preference changedPref = findPreference(key);
		if (changedPref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) changedPref;
			// The summary shows the human-readable entry label, not the stored value.
			changedPref.setSummary(listPref.getEntry());
		}
	}
}
