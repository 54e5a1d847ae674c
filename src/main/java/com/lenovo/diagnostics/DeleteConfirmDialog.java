/*
 * Asks the user to confirm deleting one list entry and, on OK, hands the entry's position and id
 * back to the hosting activity through DeleteListener. Both values travel in the fragment's
 * argument bundle, so instances should come from newInstance, and the host activity must implement
 * DeleteListener.
 */
package com.lenovo.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DeleteConfirmDialog extends DialogFragment {
	public interface DeleteListener {
		void delete(int pos, long id);
	}

	/**
	 * Set in onAttach by casting the host activity, which throws ClassCastException when the host
	 * does not implement DeleteListener.
	 */
	private DeleteListener listener;

	public static DeleteConfirmDialog newInstance(int pos, long id) {
		DeleteConfirmDialog fragment = new DeleteConfirmDialog();

		Bundle args = new Bundle();
		args.putLong("_id", id);
		args.putInt("_pos", pos);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		listener = (DeleteListener)activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.lmd)
				.setTitle(R.string.delete_item)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.delete(getArguments().getInt("_pos"), getArguments().getLong("_id"));
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}
}
