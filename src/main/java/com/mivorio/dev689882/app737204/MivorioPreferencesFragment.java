package com.mivorio.dev689882.app737204;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
  /**
   * Overrides onCreatePreferences with an empty body, so nothing is done there.
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {  }
}
