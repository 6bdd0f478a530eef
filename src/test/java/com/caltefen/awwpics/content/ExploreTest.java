/*
 * Starts MainActivity under Robolectric and drives its explore tab as a user would. explore() logs
 * in through Harness when no token is saved, starts the activity, waits for the photo tab to write
 * MainActivity.s_jsonFile, clicks the explore tab and waits until either the grid or the empty
 * text shows. The tests share static state with the app: MainActivity.m_spinnerPos1,
 * ContentManager.s_type and s_order, and the "default_pref" file, whose "item" key keeps the
 * chosen mode. For that reason setUp resets the spinner position before each test. Every
 * controller started is recorded and destroyed in tearDown, and seed() creates photos for two
 * accounts, then clears the prefs so the next explore() logs in afresh.
 */
package com.caltefen.awwpics.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltefen.awwpics.ContentManager;
import com.caltefen.awwpics.Harness;
import com.caltefen.awwpics.MainActivity;
import com.caltefen.awwpics.R;
import com.caltefen.awwpics.Storage;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The explore tab as MainActivity hosts it: mode spinner, photo grid, friends' avatars, hint. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	/**
	 * Login ids: after seed() both FRIEND and ME own photos and ME lists FRIEND as a friend, while
	 * NOBODY is logged in only where a test needs an account with no photos.
	 */
	private static final String ME = "710000000000001", FRIEND = "710000000000002", NOBODY = "710000000000003";
	/**
	 * The screen of the latest start(); grid(), photos() and waitForGrid() all look views up
	 * through it, so it is reassigned after every start and after the configuration change.
	 */
	private MainActivity m_activity;
	private SharedPreferences m_pref;
	/**
	 * Every controller this test started, oldest first; tearDown walks all of them and
	 * turningThePhoneLeavesOnePhotosFragment takes the last one.
	 */
	private List<ActivityController<MainActivity>> m_started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// The spinner position is a static of MainActivity, not state of one activity, so it is
		// set here to mode 1, the position eachModeReloadsTheGrid expects at the start.
		MainActivity.m_spinnerPos1 = 1;
		// The same preferences file the app keeps its "token" and "item" keys in; tests read it to
		// check the saved mode and write it to preset one before the activity starts.
		m_pref = RuntimeEnvironment.getApplication().getSharedPreferences("default_pref", 0);
	}

	/** Closes the screens, so no dialog's avatar loader outlives its test. */
	@After
	public void tearDown() {
		// The lifecycle steps run in their normal order, so each screen's dialogs and loaders are
		// taken down as on a device.
		for (ActivityController<MainActivity> c : m_started)
			c.pause().stop().destroy();
	}

	/** Logs in as fbId, starts MainActivity, waits for the photo tab's list and opens the explore tab. */
	private GridView explore(String fbId) {
		// With a saved token the session is kept, so a second explore() in one test reuses the
		// first login; after seed() has cleared the prefs, fbId logs in again with FRIEND and ME
		// as its friends.
		if (!m_pref.contains("token"))
			Harness.logIn(fbId, "User " + fbId, FRIEND + "," + ME);
		m_activity = start();
		// The photo tab writes its list file once the list has arrived; clicking explore before
		// that would race the first load.
		Harness.idleUntil(() -> MainActivity.s_jsonFile.exists());
		m_activity.findViewById(R.id.main_tab_explore).performClick();
		return waitForGrid();
	}

	private MainActivity start() {
		// setup() runs create, start, resume and makes the activity visible; the controller is
		// kept so tearDown can destroy it.
		m_started.add(Robolectric.buildActivity(MainActivity.class).setup());
		return m_started.get(m_started.size() - 1).get();
	}

	private GridView waitForGrid() {
		// The grid exists only once the explore layout is inflated, and a load ends either with
		// the grid visible (photos) or with the empty text visible (none), so either one counts as
		// finished.
		Harness.idleUntil(() -> m_activity.findViewById(R.id.trending_gridview) != null
				&& (grid().getVisibility() == View.VISIBLE || m_activity.findViewById(R.id.trending_empty_tv).getVisibility() == View.VISIBLE));
		return grid();
	}

	private GridView grid() {
		return (GridView) m_activity.findViewById(R.id.trending_gridview);
	}

	private PhotosFragment photos() {
		// The explore tab's fragment sits in main_content and hosts PhotosFragment in its own
		// child fragment manager, under explore_content.
		Fragment explore = m_activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		return (PhotosFragment) explore.getChildFragmentManager().findFragmentById(R.id.explore_content);
	}

	private static int sm(GridView grid) throws Exception {
		// "sm" of the first item carries the mode the list was served for, which the tests compare
		// with the spinner position.
		return ((JSONObject) grid.getAdapter().getItem(0)).getInt("sm");
	}

	private void seed() throws Exception {
		// Each upload runs under the session of the uploading account, and ME names FRIEND as its
		// friend.
		Harness.uploadPhotos(Harness.logIn(FRIEND, "Friend", ""), 3, 64, 48);
		Harness.uploadPhotos(Harness.logIn(ME, "Me", FRIEND), 2, 48, 64);
		// The uploads left a token in the prefs; clearing them makes explore() log in again with
		// the full friend list.
		m_pref.edit().clear().commit();
	}

	@Test
	public void eachModeReloadsTheGrid() throws Exception {
		seed();
		GridView grid = explore(ME);
		Spinner spinner = (Spinner) m_activity.findViewById(R.id.spinner1);
		assertEquals(1, spinner.getSelectedItemPosition());
		// Mode 1 is already selected, so it comes last: every step is then a real change, and
		// ending on 1 shows that the starting mode reloads too.
		for (int mode : new int[] { 0, 2, 3, 4, 1 }) {
			// A reload installs a new adapter, so comparing references tells when the new list has
			// arrived.
			Object before = grid.getAdapter();
			spinner.setSelection(mode);
			Harness.idleUntil(() -> grid.getAdapter() != before && grid.getVisibility() == View.VISIBLE);
			// The mode must reach all three places: the served list, the static position and the
			// saved pref.
			assertEquals(mode, sm(grid));
			assertEquals(mode, MainActivity.m_spinnerPos1);
			assertEquals(mode, m_pref.getInt("item", -1));
		}
	}

	@Test
	public void modeIsKeptAndTheServersModeHonoured() throws Exception {
		seed();
		Object first = explore(ME).getAdapter();
		((Spinner) m_activity.findViewById(R.id.spinner1)).setSelection(3);
		// Waiting for the new adapter makes sure the selection was saved before the activity is
		// started again.
		Harness.idleUntil(() -> grid().getAdapter() != first);
		assertEquals(3, m_pref.getInt("item", -1));
		// a new process: the mode comes from the prefs alone
		MainActivity.m_spinnerPos1 = 0;
		explore(ME);
		assertEquals(3, ((Spinner) m_activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
		// The restored "item" 3 sets ME with TREND, the same pair setEnv(3) gives in
		// modeToTypeAndOrder.
		assertEquals(ContentManager.Type.ME, ContentManager.s_type);
		assertEquals(ContentManager.Order.TREND, ContentManager.s_order);
		// friends' photos by time is no mode of the server's: it answers with its friends trending (1)
		Object before = grid().getAdapter();
		// No spinner mode maps to FRIENDS with LATEST, so PhotosFragment is asked directly; the
		// mode of the reply then replaces the request in the prefs, in the static position and in
		// s_order.
		photos().onExplore(ContentManager.Type.FRIENDS, ContentManager.Order.LATEST);
		Harness.idleUntil(() -> grid().getAdapter() != before);
		assertEquals(1, m_pref.getInt("item", -1));
		assertEquals(1, MainActivity.m_spinnerPos1);
		assertEquals(ContentManager.Order.TREND, ContentManager.s_order);
	}

	@Test
	public void modeToTypeAndOrder() {
		// Slot 0 takes the type and slot 1 the order that the callback last received.
		final Object[] asked = new Object[2];
		ExploreFragment explore = new ExploreFragment();
		explore.setOnExploreCallback((type, order) -> { asked[0] = type; asked[1] = order; });
		// The activity is only built, not set up, so the fragment is attached without the
		// activity's screen being created.
		explore.onAttach(Robolectric.buildActivity(MainActivity.class).get());
		// Row i holds the type and order that setEnv(i) must set; row 5 repeats row 0.
		Object[][] table = { { "FRIENDS", "POPULAR" }, { "FRIENDS", "TREND" }, { "ME", "POPULAR" }, { "ME", "TREND" },
				{ "ME", "LATEST" }, { "FRIENDS", "POPULAR" } };
		for (int i = 0; i < table.length; i++) {
			MainActivity.setEnv(i);
			assertEquals(table[i][0], ContentManager.s_type.name());
			assertEquals(table[i][1], ContentManager.s_order.name());
			// The fragment must pass on exactly what setEnv left in the statics, so the spinner
			// and setEnv agree for every mode.
			explore.onItemSelected(null, null, i, i);
			assertEquals(ContentManager.s_type, asked[0]);
			assertEquals(ContentManager.s_order, asked[1]);
		}
	}

	@Test
	public void gridShowsSquareThumbnailsCachedOnDisk() throws Exception {
		seed();
		GridView grid = explore(ME);
		// Each thumbnail must be a square of the requested column width, whatever shape the photo
		// itself has.
		int size = grid.getRequestedColumnWidth();
		Harness.idleUntil(() -> grid.getChildCount() > 0 && thumbnail(grid.getChildAt(0)) != null);
		Bitmap b = thumbnail(grid.getChildAt(0));
		assertEquals(size, b.getWidth());
		assertEquals(size, b.getHeight());
		String url = ((JSONObject) grid.getAdapter().getItem(0)).getString("small");
		// The disk cache names each thumbnail by Utils.takeHash of its "small" URL, inside the
		// external ".temp" folder.
		File cached = new File(m_activity.getExternalFilesDir(".temp"), Utils.takeHash(url));
		// The file is written after the picture is shown, so its length is polled.
		Harness.idleUntil(() -> cached.length() > 0);
		// the next grid takes the picture from the disk: a red one shows it
		Bitmap red = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		FileOutputStream out = new FileOutputStream(cached);
		// JPEG at quality 70 shifts the colours slightly, which the mask in the assertion below
		// allows for.
		red.compress(Bitmap.CompressFormat.JPEG, 70, out);
		out.close();
		// and a photo the list gives without a thumbnail gets an empty cell
		JSONArray list = Utils.getJSONFromFile(MainActivity.s_jsonFile);
		// The next explore reads this list file, so editing it changes what the grid gets.
		list.getJSONObject(1).remove("small");
		Utils.setJSONToFile(list, MainActivity.s_jsonFile);
		m_activity.findViewById(R.id.main_tab_explore).performClick();
		GridView again = waitForGrid();
		Harness.idleUntil(() -> again.getChildCount() > 1 && thumbnail(again.getChildAt(0)) != null);
		// OR-ing 0x0F0F0F sets the low four bits of every colour channel, so JPEG noise below 16
		// per channel drops out: a pixel 0xFFFD0203 becomes 0xFFFF0F0F and passes, while
		// 0xFF201010 becomes 0xFF2F1F1F and fails.
		assertEquals(0xFFFF0F0F, thumbnail(again.getChildAt(0)).getPixel(size / 2, size / 2) | 0x0F0F0F);
		// An entry without "small" leaves its cell with no drawable at all.
		assertNull(thumbnail(again.getChildAt(1)));
	}

	private static Bitmap thumbnail(View cell) {
		// Cells are plain ImageViews; null here means nothing has been drawn yet, which the waits
		// above treat as still loading.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) cell).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	@Test
	public void noPhotosShowTheEmptyView() throws Exception {
		Harness.logIn(NOBODY, "Nobody", FRIEND);
		// Mode 2, ME with POPULAR, asks for NOBODY's own photos, and there are none.
		m_pref.edit().putInt("item", 2).commit();
		GridView grid = explore(NOBODY);
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.trending_empty_tv).getVisibility());
		// The grid is hidden as INVISIBLE, not GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, grid.getVisibility());
	}

	@Test
	public void friendsAvatarsCycleWhileTheListLoads() throws Exception {
		seed();
		// Starting in mode 2 makes the later switch to mode 0, friends' photos, a change that
		// reloads.
		m_pref.edit().putInt("item", 2).commit();
		explore(ME);
		// a task ahead of the list keeps it loading
		CountDownLatch held = new CountDownLatch(1);
		// AsyncTask.execute runs tasks one at a time, so the list's own task, queued behind this
		// one, waits until held is counted down.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try { held.await(); } catch (InterruptedException e) {}
				return null;
			}
		}.execute();
		((Spinner) m_activity.findViewById(R.id.spinner1)).setSelection(0);
		Harness.idle();
		// The progress dialog is a fragment tagged "dialog_progress" in PhotosFragment's fragment
		// manager.
		FriendsProgressDialog dialog = (FriendsProgressDialog) photos().getFragmentManager().findFragmentByTag("dialog_progress");
		assertNotNull(dialog);
		ViewGroup strip = (ViewGroup) dialog.getDialog().findViewById(R.id.friends_loader_main_layout);
		// Two avatars, one for each id in the friend list that explore() logged in with.
		Harness.idleUntil(() -> strip.getChildCount() == 2);
		View first = strip.getChildAt(0);
		// Here, cycling means the first child is replaced while the count stays at two.
		Harness.idleUntil(() -> strip.getChildAt(0) != first);
		assertEquals(2, strip.getChildCount());
		assertNotNull(((ImageView) strip.getChildAt(1)).getDrawable());
		// Each avatar is cached under Storage.FACEBOOK_USER_AVATAR_PATH, named by the hash of its
		// picture URL.
		for (String id : new String[] { FRIEND, ME })
			assertTrue(new File(Storage.FACEBOOK_USER_AVATAR_PATH, Utils.takeHash("http://graph.facebook.com/" + id + "/picture")).isFile());
		// Releasing the blocker lets the list load; the dialog must then be removed and its strip
		// emptied.
		held.countDown();
		Harness.idleUntil(() -> grid().getVisibility() == View.VISIBLE);
		assertFalse(dialog.isAdded());
		assertEquals(0, strip.getChildCount());
		// and its avatar loader stops
		Harness.idleUntil(ReflectionHelpers.<ExecutorService>getField(dialog, "m_simpleExcecutor")::isTerminated);
	}

	@Test
	public void tapOpensThePhotoTabThere() throws Exception {
		seed();
		GridView grid = explore(ME);
		// Taken before the tap, because afterwards the main content holds the photo tab and
		// photos() no longer reaches this fragment.
		ExecutorService downloads = ReflectionHelpers.<ExecutorService>getField(photos(), "m_priorExecutor");
		Harness.idleUntil(() -> grid.getChildCount() > 2);
		// Position 2 must become the current page of the photo tab's pager.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Harness.idle();
		assertTrue(m_activity.findViewById(R.id.main_tab_photo).isSelected());
		// the grid's downloads end with it
		Harness.idleUntil(downloads::isTerminated);
		// The pager gets its adapter only once the photo tab has its list, so its page is read
		// after that.
		Harness.idleUntil(() -> m_activity.findViewById(R.id.vote_pager) != null
				&& ((ViewPager) m_activity.findViewById(R.id.vote_pager)).getAdapter() != null);
		assertEquals(2, ((ViewPager) m_activity.findViewById(R.id.vote_pager)).getCurrentItem());
	}

	@Test
	public void hintShowsUntilTheEditorIsUsed() throws Exception {
		seed();
		explore(ME);
		Harness.idle();
		// The latest popup of the whole application, which here is the hint the explore tab
		// raised.
		PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(hint.isShowing());
		assertEquals(m_activity.getString(R.string.main_hint_photoeditor), ((TextView) hint.getContentView()).getText());
		// Marking the editor as used must hide the hint on the next visit: no new popup is raised
		// and the old one is dismissed.
		m_pref.edit().putBoolean(PhotoEditorActivity.HINT_KEY, true).commit();
		m_activity.findViewById(R.id.main_tab_explore).performClick();
		waitForGrid();
		Harness.idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == hint && !hint.isShowing());
	}

	@Test
	public void turningThePhoneLeavesOnePhotosFragment() throws Exception {
		seed();
		explore(ME);
		ActivityController<MainActivity> c = m_started.get(m_started.size() - 1);
		// A copy of the current configuration with only the orientation changed.
		android.content.res.Configuration turned = new android.content.res.Configuration(m_activity.getResources().getConfiguration());
		turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange destroys and recreates the activity, so the controller's new
		// instance is taken.
		c.configurationChange(turned);
		m_activity = c.get();
		waitForGrid();
		Fragment explore = m_activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		int photos = 0;
		// A recreated tab that both restored its PhotosFragment and added a new one would count
		// two here.
		for (Fragment f : explore.getChildFragmentManager().getFragments())
			photos += f instanceof PhotosFragment ? 1 : 0;
		assertEquals(1, photos);
		assertTrue(m_activity.findViewById(R.id.main_tab_explore).isSelected());
	}

	@Test
	public void columnsAndCellSizeByScreenWidth() {
		// Each qualifier string gives the width and height in dp and the density bucket.
		String[] screens = { "w320dp-h480dp-mdpi", "w480dp-h800dp-mdpi", "w720dp-h1280dp-mdpi", "w360dp-h640dp-xhdpi" };
		// Each row is {columns, requested cell width in px}; the last screen is 720 px wide at
		// xhdpi's double density, which gives four cells of 168.
		int[][] expected = { { 3, 94 }, { 4, 108 }, { 5, 132 }, { 4, 168 } };
		Harness.logIn(ME, "Me", FRIEND);
		for (int i = 0; i < screens.length; i++) {
			// Qualifiers are set before start(), so each new activity is built for that screen.
			RuntimeEnvironment.setQualifiers(screens[i]);
			m_activity = start();
			m_activity.findViewById(R.id.main_tab_explore).performClick();
			Harness.idle();
			// The screen string labels any failure.
			assertEquals(screens[i], expected[i][1], grid().getRequestedColumnWidth());
			assertEquals(screens[i], expected[i][0], grid().getNumColumns());
		}
	}
}
