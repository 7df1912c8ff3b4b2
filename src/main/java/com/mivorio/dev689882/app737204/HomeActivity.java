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
 * Classes that this build does not hold are left out.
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
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            try {
                classes.add(Class.forName(names[i]));
                shown.add(titles[i]);
            } catch (ClassNotFoundException e) {
                // Not in this build.
            }
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shown));
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            target.getMethod("runIntent", Context.class).invoke(target.newInstance(), this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
