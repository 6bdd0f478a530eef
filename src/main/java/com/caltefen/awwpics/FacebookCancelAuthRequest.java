/*
 * Shows a confirmation dialog that cannot be cancelled, with two buttons. Each button dismisses
 * the dialog and then reports the choice to the hosting activity through
 * FacebookCancelAuthDlgListener, passing this fragment.
 */
package com.caltefen.awwpics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FacebookCancelAuthRequest extends DialogFragment {


	public interface FacebookCancelAuthDlgListener {
	    public void onDialogPositiveClick(DialogFragment dialog);
	    public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	FacebookCancelAuthDlgListener m_listener;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; otherwise this cast throws
        // ClassCastException.
        m_listener = (FacebookCancelAuthDlgListener) activity;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Back presses and outside touches do not close the dialog, so the user must press one of
		// the two buttons.
		this.setCancelable(false);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.fb_cnlauth_dlg_text_new)
        	   .setTitle(R.string.fb_cnlauth_dlg_caption);
        
        builder.setNegativeButton(R.string.fb_cnlauth_dlg_cancel_btn_txt, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   dialog.dismiss();
            	   m_listener.onDialogNegativeClick(FacebookCancelAuthRequest.this);
               }
        });
        
        builder.setPositiveButton(R.string.fb_cnlauth_dlg_repeate_btn_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	m_listener.onDialogPositiveClick(FacebookCancelAuthRequest.this);
            }
        });
        
        return builder.create();
    }

	
}
