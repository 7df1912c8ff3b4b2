package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void menuItemCompatPutsAndClearsTheProgressView() {
        Application app = RuntimeEnvironment.getApplication();
        MenuItem item = new RoboMenuItem(app);
        MenuItemCompat.b(item);
        assertEquals(true, item.getActionView() != null);
        MenuItemCompat.a(item);
        assertEquals(null, item.getActionView());
    }
}
