/*
 * Runs the app's start without assertions, as a tool: the harness is set up, StartActivity
 * launches as from the launcher, and show prints its texts and saves a screenshot. Only when the
 * tap property names a view id does it click that view, wait for the next started activity and
 * build MainActivity from that intent, showing it the same way.
 */
package com.caltefen.awwpics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric: launches StartActivity as the launcher does, lets the main
 * looper settle, prints the visible texts and writes target/screenshot.png. With -Dtap=<view id>
 * (e.g. login_button) it then taps that view; once MainActivity starts it shows that screen too
 * (target/screenshot-main.png). The server replacement runs in the same JVM.
 * Run with: mvn -q test -Dtest=Start [-Dtap=login_button]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Harness.setUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
		Harness.idle();
		show(controller.get(), "target/screenshot.png");
		// Without the property the run ends after the first screenshot.
		String tap = System.getProperty("tap");
		if (tap == null)
			return;
		final StartActivity start = controller.get();
		// The id name is resolved at run time; a name that isn't an id resolves to 0, and no view
		// is found to click.
		start.findViewById(start.getResources().getIdentifier(tap, "id", start.getPackageName())).performClick();
		// peek leaves the intent queued, so the next line can still take it.
		Harness.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent next = shadowOf(start).getNextStartedActivity();
		System.out.println("Started: " + next.getComponent().getClassName());
		// MainActivity is built from the intent StartActivity sent, extras included.
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Harness.idle();
		show(main, "target/screenshot-main.png");
	}

	/** Prints the activity's visible texts and writes its screenshot. */
	public static void show(Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// A root not yet laid out has size 0, and createBitmap refuses a 0 dimension, so each side
		// is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(png));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}

	private static void printTexts(View view) {
		// INVISIBLE and GONE views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A TextView with empty text falls through to its content description, if it has one.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println("  [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
