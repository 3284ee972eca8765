package com.pelririx.ostspidermansongs;

/**
 * Base of the dashboard (launcher) screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
