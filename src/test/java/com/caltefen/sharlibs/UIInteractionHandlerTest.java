package com.caltefen.sharlibs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.caltefen.awwpics.Harness;
import com.caltefen.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIInteractionHandlerTest {

	@Test
	public void actionReachesTrackUi() throws Exception {
		Harness.setUp();
		String token = Server.user("410401", "Eve Sharlibs");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("default_pref", 0).edit().putString("token", token).commit();
		Thread t = new Thread(new UIInteractionHandler(context, UIInteractionHandler.AWW_SHARE));
		t.start();
		t.join();
		assertEquals("share", Server.actions(token.split("\\.")[1]));
	}
}
