/*
 * Drives the launcher, the per-screen instruction dialogs, the function menu and the home button
 * under Robolectric, and checks what they show, what they store and which activity each tap
 * starts. The first two tests go through StandIn, so the launcher's loading reaches the local
 * server and its background work is awaited by idling the main looper. count reads the app
 * database directly between steps. Started activities are not run; their intents are popped with
 * getNextStartedActivity and compared by class name.
 */
package com.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;


import com.mm.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tests of the start screen, the instructions and help, the menu and the home button. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuTest {

	/**
	 * Opens a new DatabaseHelper on the application context for each call; a null where counts
	 * every row, otherwise the ? placeholders take args in order.
	 */
	private static long count(String table, String where, String... args) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication())
				.getWritableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, table, where, args);
		} finally {
			// Closed in finally so a failing query does not leave the database open for the next
			// helper.
			db.close();
		}
	}

	@Test
	public void firstRunLoadsAssetsShowsPosterAndOpensMenu() throws Exception {
		StandIn.start();
		InitiationActivity a = Robolectric.buildActivity(InitiationActivity.class).setup().get();
		View start = a.findViewById(R.id.butStart);
		View poster = a.findViewById(R.id.posterLayout);
		TextView title = a.findViewById(R.id.wtitle);
		// The wait covers the button, the poster and the final title together, so the table counts
		// below are read only once all three show the loaded state.
		StandIn.waitFor(() -> start.getVisibility() == View.VISIBLE && poster.getBackground() != null
				&& title.getText().toString().equals("電影通"));
		// The launcher's first run has filled these tables: 4 areas, 7 genres, 4 movie types and 7
		// theaters, 3 of them in area "0".
		assertEquals(4, count("Area", null));
		assertEquals(7, count("Genre", null));
		assertEquals(4, count("MovieType", null));
		assertEquals(7, count("Theater", null));
		assertEquals(3, count("Theater", "areaId = ?", "0"));

		// The old drawable is kept so the wait below can tell, by reference, that icon1 put a new
		// poster in place.
		Drawable first = poster.getBackground();
		a.findViewById(R.id.icon1).performClick();
		// The click sets the loading title at once, before the looper is idled.
		assertEquals("載入中...", title.getText().toString());
		StandIn.waitFor(() -> poster.getBackground() != first && title.getText().toString().equals("電影通"));

		a.findViewById(R.id.logo).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.logo).getVisibility());
		start.performClick();
		// getNextStartedActivity returns and removes the next intent the shadow recorded; the
		// start button leads to the menu screen.
		assertEquals(FunctionActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterRunShowsButtonAtOnceWithoutLoading() throws Exception {
		StandIn.initApp();
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication())
				.getWritableDatabase();
		// Area is emptied after the first run: if the second launch loaded the data again, the
		// count below would be 4, not 0.
		db.delete("Area", null, null);
		db.close();

		InitiationActivity a = Robolectric.buildActivity(InitiationActivity.class).setup().get();
		// On a later run the button is visible straight after setup, with no wait.
		assertEquals(View.VISIBLE, a.findViewById(R.id.butStart).getVisibility());
		View poster = a.findViewById(R.id.posterLayout);
		StandIn.waitFor(() -> poster.getBackground() != null);
		assertEquals(0, count("Area", null));
	}

	@Test
	public void instructionShownPerScreenUntilNoMoreShowAndHelpIconShowsIt() {
		String theaterInst = "這裡列出所設定地區的戲院，點一間戲院可看它的資料。地區可在設定頁面更改。標題列的問號圖示顯示說明。";
		// Each build of this screen shows its instruction dialog during setup.
		Robolectric.buildActivity(TheaterListActivity.class).setup();
		AlertDialog d1 = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d1.isShowing());
		assertEquals(theaterInst, shadowOf(d1).getMessage().toString());
		d1.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 確定: still shown next time
		shadowOf(Looper.getMainLooper()).idle();

		Robolectric.buildActivity(TheaterListActivity.class).setup();
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog object shows the instruction was built again on the second launch.
		assertNotSame(d1, d2);
		assertEquals(theaterInst, shadowOf(d2).getMessage().toString());
		assertEquals("不再顯示", d2.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs from the looper

		Activity t = Robolectric.buildActivity(TheaterListActivity.class).setup().get();
		// After 不再顯示 no dialog is built for this screen, so the latest one is still d2.
		assertSame(d2, ShadowAlertDialog.getLatestAlertDialog());

		// The opt-out is kept per screen: the tracking list still shows its own instruction.
		Robolectric.buildActivity(TrackingListActivity.class).setup();
		AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(other.isShowing());
		assertTrue(shadowOf(other).getMessage().toString().startsWith("這裡列出符合你追蹤"));

		// The help icon still shows the same instruction after the opt-out, with 關閉 as its
		// positive button.
		t.findViewById(R.id.icon3).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(theaterInst, shadowOf(help).getMessage().toString());
		assertEquals("關閉", help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void menuCellsOpenTheirScreensAndHomeComesBack() {
		FunctionActivity menu = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		GridView grid = menu.findViewById(R.id.gridview);
		String[] labels = { "電影", "戲院", "搜尋", "追蹤", "對決", "推薦" };
		Class<?>[] targets = { MovieListActivity.class, TheaterListActivity.class,
				SearchActivity.class, TrackingListActivity.class, BattleListActivity.class,
				RecommendActivity.class };
		// labels[i] and targets[i] give the text and the screen expected at position i of the six
		// cells.
		assertEquals(6, grid.getAdapter().getCount());
		Intent theaters = null;
		for (int i = 0; i < 6; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(labels[i], ((TextView) cell.findViewById(R.id.itemText)).getText().toString());
			// Position and id are both i; each click records one intent, which the next line pops
			// so none carries into the next round.
			grid.performItemClick(cell, i, i);
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
			// Cell 1 is 戲院; its intent is kept to start the theater list as the menu would.
			if (i == 1) {
				theaters = next;
			}
		}

		Activity screen = Robolectric.buildActivity(TheaterListActivity.class, theaters).setup().get();
		View home = screen.findViewById(R.id.back);
		assertEquals(View.VISIBLE, home.getVisibility());
		home.performClick();
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(FunctionActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP in the flags brings back an existing menu instance and closes the screens
		// above it, instead of stacking a second menu.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
