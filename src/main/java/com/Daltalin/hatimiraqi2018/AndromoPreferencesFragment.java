/*
 * Preference fragment with a final, empty onCreatePreferences, so it loads no preferences and
 * subclasses cannot add any.
 */
package com.Daltalin.hatimiraqi2018;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}

}
