/*
 * Abstract AndromoActivity base that also takes list item clicks; concrete subclasses must
 * implement onItemClick.
 */
package com.pelririx.ostspidermansongs;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
