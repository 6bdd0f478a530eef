package com.caltefen.awwpics;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void withoutStoredTokenShowsLoginButton() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_why).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
	}
}
