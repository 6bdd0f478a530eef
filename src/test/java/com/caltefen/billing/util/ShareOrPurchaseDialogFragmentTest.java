/*
 * The test class is itself the dialog's IPurchaseDialog listener. Each tap shows a fresh dialog
 * priced "$0.99", presses one button and checks that the dialog has closed, while the callbacks
 * append to m_called, so the test checks both which callback ran and the order of the calls. A
 * second test resolves every id in the billing R class against the resources.
 */
package com.caltefen.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.caltefen.awwpics.Harness;
import com.caltefen.awwpics.billing.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareOrPurchaseDialogFragmentTest implements ShareOrPurchaseDialogFragment.IPurchaseDialog {

	private FragmentActivity m_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	/**
	 * Log of the callbacks, one word and a space per call.
	 */
	private String m_called = "";

	@Override
	public void onCancelAndShare() {
		m_called += "share ";
	}

	@Override
	public void onPurchaseAndSave() {
		m_called += "purchase ";
	}

	private void tap(int button) {
		ShareOrPurchaseDialogFragment f = ShareOrPurchaseDialogFragment.newInstance("$0.99");
		f.setPurchaseListener(this);
		f.show(m_activity.getSupportFragmentManager(), "purchase");
		Harness.idle();
		assertEquals("Pay $0.99", ((Button) f.getDialog().findViewById(R.id.button2)).getText().toString());
		// The dialog is not cancelable, so only its two buttons close it.
		assertFalse(f.isCancelable());
		f.getDialog().findViewById(button).performClick();
		Harness.idle();
		assertFalse(f.isAdded());
	}

	@Test
	public void eachButtonCallsItsListenerAndCloses() {
		tap(R.id.button1);
		assertEquals("share ", m_called);
		tap(R.id.button2);
		assertEquals("share purchase ", m_called);
	}

	@Test
	public void committedBillingIdsNameTheirResources() throws Exception {
		Resources res = m_activity.getResources();
		// Every field of every R inner class must resolve to a resource of that type and name, so
		// an id that points elsewhere fails with its "type/name" message.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				assertEquals(type.getSimpleName() + "/" + f.getName(),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			}
		}
	}
}
