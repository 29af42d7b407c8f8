/*
 * Checks the theater list, theater info and showtimes, search, the tracking list and the tracking
 * target screen under Robolectric. Each test starts from the state StandIn.initApp leaves, with
 * the launcher's tables loaded. Tests that need movies first run StandIn.updateMovies, and
 * showtimes are fetched from the local server while waitFor idles the main looper. track and
 * tracked write and read tracking rows through DatabaseHelper, shown renders a list's rows and
 * returns the screen's visible texts, and next pops the next started intent and checks its target
 * class.
 */
package com.mm;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.mm.helper.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** Tests of the theater list, theater info, theater showtimes, search, tracking and tracking targets. */
@RunWith(RobolectricTestRunner.class)
public class TheaterSearchTrackingTest {
	/**
	 * Addresses shown for the two theaters that several tests assert on.
	 */
	private static final String XIMEN = "台北市萬華區武昌街二段 80 號", JINGHUA = "台北市大安區忠孝東路四段 100 號";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each track or tracked call opens a writable database from this helper and closes it before
	 * returning.
	 */
	private final DatabaseHelper helper = new DatabaseHelper(app);

	/**
	 * Runs before every test, so the launcher's first run has loaded the tables.
	 */
	@Before
	public void init() throws Exception {
		StandIn.initApp();
	}

	/**
	 * populateItems makes the shadow build the row views, which screenText only reaches once they
	 * are children of the list; the text also holds headers and any search field.
	 */
	private static String shown(Activity a, ListView lv) {
		shadowOf(lv).populateItems();
		return StandIn.screenText(a.getWindow().getDecorView());
	}

	/**
	 * Pops the next started intent, asserts its target class and returns it so the caller can
	 * check the extras.
	 */
	private static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * The list is taken as the first child of the content frame; a layout with anything before it
	 * would break the cast.
	 */
	private static ListView contentList(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void track(String name, String type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.insertTrackingList(db, name, type);
		db.close();
	}

	/**
	 * Collects column 0 of each row of that type, in the cursor's order.
	 */
	private List<String> tracked(String type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = helper.getTrackingListByType(db, type);
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		db.close();
		return names;
	}

	@Test
	public void theaterListOfDefaultAreaOpensInfo() {
		TheaterListActivity list = Robolectric.buildActivity(TheaterListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.cus_listview);
		// The text starts with the area header, then each theater's name and address in list
		// order.
		assertTrue(shown(list, lv).startsWith("地區：台北\n信義影城\n台北市信義區松壽路 20 號\n西門影城\n"
				+ XIMEN + "\n京華影城\n" + JINGHUA + "\n"));
		// Row 1 is the second theater in that order, 西門影城, whose id is 102.
		shadowOf(lv).performItemClick(1);
		Intent i = next(list, TheaterInfoActivity.class);
		assertEquals("西門影城", i.getStringExtra("name"));
		assertEquals(XIMEN, i.getStringExtra("toLocationAddr"));
		assertEquals("102", i.getStringExtra("thId"));
	}

	@Test
	public void theaterListFollowsAreaInPrefs() {
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(app);
		// The area id and its name are stored separately, and both are set before the screen is
		// built.
		prefs.setArea("2");
		prefs.setAreaName("台中");
		TheaterListActivity list = Robolectric.buildActivity(TheaterListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.cus_listview);
		assertTrue(shown(list, lv).startsWith("地區：台中\n台中文心影城\n"));
		// Area 2 holds two theaters.
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void theaterInfoShowsDbDataOpensMapAndShowtimes() {
		Intent in = new Intent(app, TheaterInfoActivity.class).putExtra("name", "京華影城")
				.putExtra("toLocationAddr", JINGHUA).putExtra("thId", "103");
		TheaterInfoActivity info = Robolectric.buildActivity(TheaterInfoActivity.class, in).setup().get();
		// The phone number is not among the extras, so it comes from the database.
		assertTrue(StandIn.screenText(info.getWindow().getDecorView()).contains("京華影城\n02-2771-0003\n" + JINGHUA));
		info.findViewById(R.id.text_thinfo_address).performClick();
		Intent map = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The address is encoded in the intent's data URI, so it is decoded before the comparison.
		assertTrue(Uri.decode(map.getDataString()).endsWith(JINGHUA));
		info.findViewById(R.id.icon1).performClick();
		// icon1 passes the same theater id on to the showtimes screen.
		assertEquals("103", next(info, TheaterTimeActivity.class).getStringExtra("thId"));
	}

	@Test
	public void theaterShowtimesFetchMoviesNotStored() throws Exception {
		Intent in = new Intent(app, TheaterTimeActivity.class).putExtra("thId", "102");
		TheaterTimeActivity time = Robolectric.buildActivity(TheaterTimeActivity.class, in).setup().get();
		ListView lv = time.findViewById(R.id.showtime_listview);
		// The showtimes come from the local server on a background thread, so the test waits until
		// the adapter holds all three movies.
		StandIn.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		// (?s) lets . cross line breaks; each title is followed by its formats, the third movie
		// having two.
		assertTrue(shown(time, lv).matches("(?s).*夜市大作戰\n數位\n.*午夜病棟\n數位\n.*最後一擊\n數位, 3D\n.*"));
		ArrayList<View> times = new ArrayList<View>();
		// Views whose text contains a colon are the show times; the first movie has six.
		lv.getChildAt(0).findViewsWithText(times, ":", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(6, times.size());
		times.get(0).performClick();
		// Tapping a time starts an intent carrying the movie title and the theater name as its
		// event location.
		Intent cal = shadowOf(time).getNextStartedActivity();
		assertEquals("夜市大作戰", cal.getStringExtra("title"));
		assertEquals("西門影城", cal.getStringExtra("eventLocation"));
		lv.getChildAt(1).findViewById(R.id.title).performClick();
		// Tapping the second row's title opens that movie by its id, 4.
		assertEquals("4", next(time, MovieInfoActivity.class).getStringExtra("id"));
	}

	@Test
	public void theaterWithoutShowtimesToasts() throws Exception {
		Intent in = new Intent(app, TheaterTimeActivity.class).putExtra("thId", "999");
		TheaterTimeActivity time = Robolectric.buildActivity(TheaterTimeActivity.class, in).setup().get();
		// For theater 999 the server returns no showtimes; the test waits until the latest dialog,
		// shown during the fetch, is gone.
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(time.getString(R.string.msg_no_showtime), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) time.findViewById(R.id.showtime_listview)).getAdapter().getCount());
	}

	@Test
	public void searchMoviesFiltersAsTypedAndOpensMovie() throws Exception {
		// The update screen stores the server's movies, which the search below filters.
		StandIn.updateMovies();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText ed = search.findViewById(R.id.EditText01);
		ListView lv = search.findViewById(R.id.ListView01);
		// The text starts with the search field's own text, THE, and matching ignores case: each
		// English title listed contains the or The.
		ed.setText("THE");
		assertTrue(shown(search, lv).endsWith("THE\n雨港情書\nLetters from the Rainy Harbor\n"
				+ "最後一擊\nThe Last Strike\n機械之心\nHeart of the Machine\n"));
		ed.setText("夜市");
		assertEquals(1, lv.getAdapter().getCount());
		// the last narrows the list to The Last Strike, whose id is 6.
		ed.setText("the last");
		shadowOf(lv).performItemClick(0);
		assertEquals("6", next(search, MovieInfoActivity.class).getStringExtra("id"));
	}

	@Test
	public void searchTheatersOfDefaultAreaOpensInfo() throws Exception {
		SQLiteDatabase db = helper.getWritableDatabase();
		// A second theater with the same name but id 104 goes into area 0, so both must be listed.
		helper.insertTheater(db, new String[] { "104", "西門影城", "台北市萬華區漢中街 52 號" }, "0");
		db.close();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((Spinner) search.findViewById(R.id.Spinner)).setSelection(1);
		StandIn.waitFor(() -> true);
		EditText ed = search.findViewById(R.id.EditText01);
		ListView lv = search.findViewById(R.id.ListView01);
		ed.setText("影城");
		// The spinner's choice 戲院 and the typed 影城 come before the rows, and the added theater is
		// listed last.
		assertTrue(shown(search, lv).endsWith("戲院\n影城\n信義影城\n台北市信義區松壽路 20 號\n西門影城\n"
				+ XIMEN + "\n京華影城\n" + JINGHUA + "\n西門影城\n台北市萬華區漢中街 52 號\n"));
		ed.setText("西門");
		assertEquals(2, lv.getAdapter().getCount()); // both theaters of that name
		shadowOf(lv).performItemClick(0);
		Intent i = next(search, TheaterInfoActivity.class);
		assertEquals(XIMEN, i.getStringExtra("toLocationAddr"));
		// Row 0 is the first 西門影城, id 102, since the added one comes after it.
		assertEquals("102", i.getStringExtra("thId"));
	}

	@Test
	public void trackingListsTrackedMoviesBySectionAndOpensThem() throws Exception {
		StandIn.updateMovies();
		// Type 0 is a director and type 1 an actor, matching the 導演 and 演員 sections of the list.
		track("許雅婷", "0");
		track("陳嘉文", "1");
		TrackingListActivity tracking = Robolectric.buildActivity(TrackingListActivity.class).setup().get();
		ListView lv = contentList(tracking);
		// Each section header is followed by the movies matching its tracked names; 類型 has none.
		assertTrue(shown(tracking, lv).endsWith("導演\n雨港情書\nLetters from the Rainy Harbor\n時光咖啡館\n"
				+ "Cafe of Time\n演員\n最後一擊\nThe Last Strike\n星際迷航者\nStar Drifter\n類型\n"));
		// Position 4 counts the headers: 導演 0, its two movies 1 and 2, 演員 3, so 4 is The Last
		// Strike, movie 6.
		shadowOf(lv).performItemClick(4);
		assertEquals("6", next(tracking, MovieInfoActivity.class).getStringExtra("id"));
		for (int item = 0; item < 2; item++) {
			// icon1 opens a choice dialog; items 0 and 1 start the target screen with that index
			// as the type string.
			tracking.findViewById(R.id.icon1).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			assertEquals("" + item, next(tracking, TrackingTargetActivity.class).getStringExtra("type"));
		}
	}

	@Test
	public void trackingGenreChoiceIsSavedAndListRebuilt() throws Exception {
		StandIn.updateMovies();
		track("動作", "2");
		TrackingListActivity tracking = Robolectric.buildActivity(TrackingListActivity.class).setup().get();
		tracking.findViewById(R.id.icon1).performClick();
		// Item 2 opens a multi-choice dialog of genres instead of starting a screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog genres = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(genres.getListView()).populateItems();
		// Row 0 is checked because its genre is already tracked; the two clicks uncheck it and
		// check row 1, so only 喜劇 is saved.
		assertTrue(genres.getListView().isItemChecked(0));
		shadowOf(genres).clickOnItem(0);
		shadowOf(genres).clickOnItem(1);
		List<Activity> resumed = new ArrayList<Activity>();
		((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) { resumed.add(a); }
			public void onActivityCreated(Activity a, android.os.Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		genres.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saving finishes this screen and starts a new tracking list, whose intent is popped
		// below.
		StandIn.waitFor(() -> tracking.isFinishing());
		assertTrue(resumed.isEmpty()); // the restart runs no resume step of its own
		assertEquals(asList("喜劇"), tracked("2"));
		Intent again = next(tracking, TrackingListActivity.class);
		TrackingListActivity rebuilt = Robolectric.buildActivity(TrackingListActivity.class, again).setup().get();
		// The rebuilt list shows the movies of the newly tracked genre under 類型, and the other two
		// sections are empty.
		assertTrue(shown(rebuilt, contentList(rebuilt)).endsWith("導演\n演員\n類型\n夜市大作戰\n"
				+ "Night Market Battle\n小熊歷險記\nLittle Bear's Adventure\n"));
	}

	@Test
	public void trackingTargetAddsAndDeletesAfterConfirm() throws Exception {
		Intent in = new Intent(app, TrackingTargetActivity.class).putExtra("type", "1");
		TrackingTargetActivity target = Robolectric.buildActivity(TrackingTargetActivity.class, in).setup().get();
		EditText name = target.findViewById(R.id.userText);
		// Type "1" gives the actor hint.
		assertEquals(target.getString(R.string.tracking_actor_hint), name.getHint().toString());
		name.setText("陳嘉文");
		target.findViewById(R.id.btnAdd).performClick();
		// Adding clears the field and stores the name under type "1".
		assertEquals("", name.getText().toString());
		assertEquals(asList("陳嘉文"), tracked("1"));
		assertTrue(shown(target, target.getListView()).endsWith("新增\n陳嘉文\n"));
		shadowOf(target.getListView()).performItemClick(0);
		// Tapping a row asks before deleting, naming the entry in the message.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定要刪除 陳嘉文 嗎？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming deletes the entry, finishes the screen and starts it again with the same
		// type.
		StandIn.waitFor(() -> target.isFinishing());
		assertTrue(tracked("1").isEmpty());
		assertEquals("1", next(target, TrackingTargetActivity.class).getStringExtra("type"));
	}
}
