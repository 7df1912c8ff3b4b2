/*
 * Builds the home list from two parallel string arrays. onCreate loads each class name with
 * Class.forName into classes in array order and shows the titles, and a click's position indexes
 * classes. The two arrays must therefore list entries in the same order, and titles must not
 * outnumber names. A click starts an Activity subclass directly; for any other class it makes an
 * instance by reflection and calls its runIntent(Context).
 */
package com.mivorio.dev689882.app737204;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen (the launcher): lists R.array.activity_000_classes under the titles of
 * R.array.activity_000_titles. A tap opens that screen, or runs the store-link item's runIntent.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
    private final List<Class<?>> classes = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        for (String name : names) {
            try {
                classes.add(Class.forName(name));
            } catch (ClassNotFoundException e) {
                // A name that does not resolve fails onCreate outright, because skipping it would
                // shift every later position against titles.
                throw new IllegalStateException(e);
            }
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing true puts Preferences on the toolbar when there is room.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Class<?> target = classes.get(position);
        if (Activity.class.isAssignableFrom(target)) {
            startActivity(new Intent(this, target));
            return;
        }
        try {
            // The class needs an accessible no-argument constructor and a public
            // runIntent(Context) method, and any reflective failure becomes an
            // IllegalStateException.
            target.getMethod("runIntent", Context.class).invoke(target.newInstance(), this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
