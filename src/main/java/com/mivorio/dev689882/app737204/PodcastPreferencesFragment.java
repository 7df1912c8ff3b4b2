package com.mivorio.dev689882.app737204;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void a() 
	{
		// Must run after super.onCreate. It throws if a_4 is still null.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, this.a_4.c);
			PreferenceManager preferenceManager = this.a_4;
			boolean result;
			// result is true only when the screen differs from the one held before. The old one is
			// passed to l() before it is replaced.
			if(preferenceScreen != preferenceManager.c) {
				if(preferenceManager.c != null) {
					preferenceManager.c.l();
				}
	
				preferenceManager.c = preferenceScreen;
				result = true;
			} else {
				result = false;
			}
	
			if(result && preferenceScreen != null) {
				this.b = true;
				// Message 1 is posted only if none is already queued, so repeated calls queue at
				// most one.
				if(this.c_3 && !this.e.hasMessages(1)) {
					this.e.obtainMessage(1).sendToTarget();
				}
			}
		}
		
		// onResume dereferences this field, so it depends on a() having run first and the key
		// existing on the screen.
		playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// Run on every resume, because changes made while paused are not heard.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Registered here and removed in onPause, so changes are handled only while the
			// fragment is resumed.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs,
			String key) {
		
		Preference connectionPref = a(key);
		// Only list preferences are updated; other keys are ignored.
		if (connectionPref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) connectionPref;
			connectionPref.a(listPref.f());
		}
	}
}
