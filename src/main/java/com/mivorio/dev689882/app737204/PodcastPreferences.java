/*
 * Shows the podcast preference fragment under a toolbar with an up button. It also offers a static
 * read of the DEFAULT_PLAY_MODE value that the fragment's list edits in the same default
 * preferences.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
        // The fragment is replaced on every onCreate, including after a configuration change.
        getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();
		// If the layout has no toolbar, any action bar supplied by the theme is configured
		// instead.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) 
		{
			ab.setDisplayShowCustomEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// AdManager is told on every stop of this screen.
		AdManager.onActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) 
		{
			// Up finishes this screen rather than navigating to a parent activity.
			this.finish();
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	public static PlayerType getDefaultPlayMode(Context context)
	{
		PlayerType playerType = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String strDefaultPlayMode = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			// With nothing stored the result is STREAM. A stored string that is not a PlayerType
			// name makes valueOf throw IllegalArgumentException.
			playerType = PlayerType.valueOf(strDefaultPlayMode);
		}
		
		return playerType;
	}
}
