/*
 * Shows an untitled, borderless dialog with two choices, cancel and share or pay a price and save,
 * and reports the choice to a listener. newInstance puts the price into the fragment arguments,
 * onCreate reads it back, and onCreateView writes it onto the second button's label. One click
 * listener serves both buttons: it calls the matching method on the listener set through
 * setPurchaseListener and then dismisses the dialog, so that listener must be set before any tap.
 */
package com.caltefen.billing.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.caltefen.awwpics.billing.R;

public class ShareOrPurchaseDialogFragment extends DialogFragment {

	public interface IPurchaseDialog {
		void onCancelAndShare();
		void onPurchaseAndSave();
	}
	
	private IPurchaseDialog m_IPurchase;
	private String m_price;
	
	public void setPurchaseListener(IPurchaseDialog i){
		m_IPurchase = i;
	}
	
    /**
     * The price travels in the arguments Bundle so the framework can restore it when it re-creates
     * the fragment; setCancelable(false) leaves the two buttons as the only way to close the
     * dialog.
     */
    public static ShareOrPurchaseDialogFragment newInstance(String price){
    	ShareOrPurchaseDialogFragment f = new ShareOrPurchaseDialogFragment();
    	Bundle b = new Bundle();
    	b.putString("price", price);
    	f.setArguments(b);
    	f.setCancelable(false);
    	return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoBorderNew);
	    
	    m_price = getArguments().getString("price");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
	    RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.purchase_dialog, container,false);

        ((Button)v.findViewById(R.id.button1)).setOnClickListener(buttonClickListener);
        ((Button)v.findViewById(R.id.button2)).setOnClickListener(buttonClickListener);
        ((Button)v.findViewById(R.id.button2)).setText("Pay "+m_price);
	    
	    return v;

	}

    /**
     * Buttons are told apart by view id, and dismiss runs after either callback, so the listener
     * method runs before the dialog closes.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	
            if(v.getId() == R.id.button1){
            	m_IPurchase.onCancelAndShare();
            } else if(v.getId() == R.id.button2){           	
            	m_IPurchase.onPurchaseAndSave();
            }
            
            getDialog().dismiss();            
            
        }		
    };
	

}
