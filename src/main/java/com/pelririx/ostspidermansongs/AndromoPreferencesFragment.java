package com.pelririx.ostspidermansongs;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty override of a(); this subclass does nothing there.
	 */
	@Override
	public final void a() {
	}
}
