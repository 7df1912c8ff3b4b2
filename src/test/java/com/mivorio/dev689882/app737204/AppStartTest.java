/*
 * Robolectric tests of the app's entry points: the launcher screen and its list, the two
 * store-link classes Market211861 and Market211862 under different devices and installers, and the
 * preference screen for the default play mode. A store link is checked through the data string of
 * the next started activity, and the absence of a start through null from getNextStartedActivity.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String APP_LINK = "details?id=com.mivorio.dev689882.app737204";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherListsItemsAndOpensThem() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        int rate = indexOf(list.getAdapter(), "Rate this app");
        // indexOf throws when the title is missing, so this line is itself the check that "More
        // apps" is listed.
        indexOf(list.getAdapter(), "More apps");

        shadowOf(list).performItemClick(rate);
        assertEquals("market://" + APP_LINK, shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playLinkFallsBackToTheWeb() {
        String web = "http://play.google.com/store/apps/" + APP_LINK;
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), handler("browser"));
        new Market211861().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonDeviceOpensAmazonLinkOrToasts() {
        // ShadowBuild values are reset between tests, so this manufacturer applies only within
        // this test.
        ShadowBuild.setManufacturer("Amazon");
        new Market211861().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev689882.app737204",
                shadowOf(app).getNextStartedActivity().getDataString());
        new Market211862().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStoreOpensItsLinkOnlyWhenItTakesIt() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "org.example.store");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://" + APP_LINK)).setPackage("org.example.store"), handler("org.example.store"));
        new Market211861().runIntent(app);
        assertEquals("market://" + APP_LINK, shadowOf(app).getNextStartedActivity().getDataString());
        new Market211862().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playModeSummaryAndDefaultFollowTheChoice() {
        // setup takes the activity through create, start and resume, so the fragment and its
        // preferences exist before they are looked up.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        // setValue also stores the choice, and getDefaultPlayMode reads it back, so both the
        // summary and the stored mode follow the new value.
        mode.setValue("DOWNLOAD");
        assertEquals("Download and play", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }

    /**
     * Matches with equals against each adapter item, so the home list's items must be the title
     * strings themselves.
     */
    private static int indexOf(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /**
     * A bare ResolveInfo with an activityInfo is enough for the shadow package manager to count
     * the intent as handled; the activity name is only a label built from the package.
     */
    private static ResolveInfo handler(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Open";
        return info;
    }
}
