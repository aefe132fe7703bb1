/*
 * Base for screens hosted by MainActivity, exposing the host already cast to that type.
 */
package com.garmeria.irib.fragments;

import android.support.v4.app.Fragment;

import com.garmeria.irib.activities.MainActivity;

public abstract class BaseMainFragment extends Fragment {
	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}
}
