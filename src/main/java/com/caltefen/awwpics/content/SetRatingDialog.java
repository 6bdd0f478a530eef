/*
 * Shows a rating prompt with a title and message from string resources, and passes each button
 * press to the hosting activity, which must implement SetRatingDialogListener. The listener is
 * taken in onAttach, so a host without the interface fails with a ClassCastException there.
 */
package com.caltefen.awwpics.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.caltefen.awwpics.R;

public class SetRatingDialog extends DialogFragment
{
   public interface SetRatingDialogListener
   {
      public void onDialogPositiveClick(DialogFragment dialog);

      public void onDialogNegativeClick(DialogFragment dialog);
   }

   private SetRatingDialogListener m_listener;

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      m_listener = (SetRatingDialogListener) activity;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.rat_text)
            .setTitle(R.string.rat_title);
      
      // The negative button, labelled with rat_yes, reports a positive click to the listener.
      builder.setNegativeButton(R.string.rat_yes,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  m_listener.onDialogPositiveClick(SetRatingDialog.this);
               }
            });
      
      // The positive button, labelled with rat_no, reports a negative click to the listener.
      builder.setPositiveButton(R.string.rat_no,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  m_listener.onDialogNegativeClick(SetRatingDialog.this);
               }
            });

          
      // Create the AlertDialog object and return it
      return builder.create();
   }
}
