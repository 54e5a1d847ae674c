// Stand-in for the shrunk support-library DialogFragment: only the members the app calls, handing
// on to android.app.DialogFragment.
package android.a.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class d extends DialogFragment {
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		a(activity);
	}

	/** onAttach */
	public void a(Activity activity) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return c(savedInstanceState);
	}

	/** onCreateDialog */
	public Dialog c(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	/** setArguments */
	public void g(Bundle args) {
		setArguments(args);
	}

	/** getArguments */
	public Bundle g() {
		return getArguments();
	}

	/** getActivity */
	public Activity h() {
		return getActivity();
	}

	/** show */
	public void a(FragmentManager manager, String tag) {
		show(manager, tag);
	}
}
