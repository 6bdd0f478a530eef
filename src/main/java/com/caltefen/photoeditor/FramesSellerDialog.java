package com.caltefen.photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog offering a frame purchase that reports the user's choice to the host activity.
 */
public class FramesSellerDialog extends DialogFragment {
		
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface NoticeDialogListener {
	    public void onDialogPositiveClick(DialogFragment dialog);
	    public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	// Use this instance of the interface to deliver action events
    NoticeDialogListener m_listener;
	
	// Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The host must implement NoticeDialogListener, or the cast below throws.
        super.onAttach(activity);
        // Instantiate the NoticeDialogListener so we can send events to the host
        m_listener = (NoticeDialogListener) activity;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.frame_seller_text)
               .setTitle(R.string.frame_seller_caption);
        // Each button forwards this dialog to the host; the AlertDialog closes itself after the
        // click.
        builder.setNegativeButton(R.string.frame_seller_cancel_btn_txt, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
                // Send the negative button event back to the host activity
                m_listener.onDialogNegativeClick(FramesSellerDialog.this);
            }
        }).setPositiveButton(R.string.frame_seller_buy_btn_txt, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
            	// Send the positive button event back to the host activity
            	m_listener.onDialogPositiveClick(FramesSellerDialog.this);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
