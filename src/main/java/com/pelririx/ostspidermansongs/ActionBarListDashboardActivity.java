/*
 * Abstract DashboardActivity base that also takes list item clicks; concrete subclasses must
 * implement onItemClick.
 */
package com.pelririx.ostspidermansongs;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
