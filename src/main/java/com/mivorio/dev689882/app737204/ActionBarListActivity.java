/*
 * Abstract activity base that adds adapter item-click handling to MivorioActivity.
 */
package com.mivorio.dev689882.app737204;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {}
