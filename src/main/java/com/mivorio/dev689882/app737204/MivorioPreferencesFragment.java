package com.mivorio.dev689882.app737204;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
  /**
   * Overrides a() with an empty body, so nothing is done there.
   */
  @Override
  public final void a() {  }
}
