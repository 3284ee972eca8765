package com.pelririx.ostspidermansongs;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty override of onCreatePreferences; this subclass does nothing there.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
