/*
 * Robolectric tests of the movie update dialog, the movie list with its sorting and new-movie
 * badge, the movie info screen and the showtimes screen. Before each test, setUp calls
 * StandIn.initApp and turns off the instructions of the three movie screens. Tests read rows
 * straight from the app's SQLite tables through column() and compare them with what the screens
 * show. Screens that load in the background are awaited with StandIn.waitFor before their views
 * are read.
 */
package com.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mm.helper.AppHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.SharedPreferencesHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Tests of the movie update, movie list, movie info and movie showtimes. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {
	/**
	 * Both fields are rebuilt by setUp before every test from the application context. Database
	 * rows and preferences a test writes through them are therefore the ones the screens read.
	 */
	private DatabaseHelper helper;
	private SharedPreferencesHelper prefs;

	@Before
	public void setUp() throws Exception {
		StandIn.initApp();
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
		// The keys are the simple class names that isInstruction expects, so all three movie
		// screens start with their instructions turned off.
		for (String screen : new String[] { "MovieList", "MovieInfo", "MovieTime" }) {
			prefs.setInstruction(screen + "Activity", false);
		}
	}

	/**
	 * Returns the first column of every result row as strings. It opens and closes its own
	 * database, so it can run between screen actions.
	 */
	private List<String> column(String sql) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<String> values = new ArrayList<>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return values;
	}

	/**
	 * Runs the screen through setup() with the movie id as the "id" extra.
	 */
	private static <T extends Activity> T open(Class<T> screen, String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		// Searching from the window's decor view lets this read views of the whole activity
		// window.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void updateDeletesMovieThatLeftServerRefreshesAndInsertsTheRest() throws Exception {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Movie 99 exists only locally, so the update must delete it. Movie 1 is stored with
		// fanNumber 0 to show that the update refreshes existing rows.
		helper.insertMovie(db, new JSONObject("{id:'99',mainName:'下檔片'}"));
		helper.insertMovie(db, new JSONObject("{id:'1',mainName:'星際迷航者',fanNumber:0}"));
		db.close();
		UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class).setup().get();
		// The dialog finishes itself after the update, so waiting for isFinishing waits for the
		// whole update.
		StandIn.waitFor(dialog::isFinishing);

		// The progress text ends as a whole number followed by a percent sign.
		assertTrue(text(dialog, R.id.infoText).matches("\\d+ %"));
		// The CAST makes the ids sort numerically. 99 is gone and ids 1 to 8 remain.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", column("SELECT id FROM Movie ORDER BY CAST(id AS INTEGER)").toString());
		// fanNumber went from the stored 0 to 4.
		assertEquals("[4]", column("SELECT fanNumber FROM Movie WHERE id = '1'").toString());
		// Finishing the update records its completion time, so zero days have passed.
		assertEquals(0, AppHelper.getDaysBeforeLastUpdate(prefs));
	}

	@Test
	public void movieListOpensUpdateWhenNeverUpdatedAndWarnsWithDayCount() throws Exception {
		// Only create() is run. With no completion date stored, the list starts UpdateDialog at
		// once.
		Activity list = Robolectric.buildActivity(MovieListActivity.class).create().get();
		assertEquals(UpdateDialog.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// 3 * 86,400,000 ms plus 3,600,000 ms is 3 days and 1 hour ago. The warning says 3, so
		// only whole days are counted.
		prefs.setCompleteUpdateDate(new Date(System.currentTimeMillis() - 3 * 86400000L - 3600000L));
		list = Robolectric.buildActivity(MovieListActivity.class).create().get();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("小心！您已經 3 天沒更新電影了！", shadowOf(warning).getMessage().toString());
		// Only the warning is shown; the update starts only after its negative button is pressed.
		assertNull(shadowOf(list).getNextStartedActivity());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateDialog.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Clears the earlier dialogs, so a null result below means no new warning was shown.
		ShadowAlertDialog.reset();
		// A completion date of now gives neither a warning nor an update.
		prefs.setCompleteUpdateDate(new Date());
		list = Robolectric.buildActivity(MovieListActivity.class).create().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void historicButtonCancelsWithoutRecordingTheDate() throws Exception {
		UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class).setup().get();
		dialog.findViewById(R.id.historicButton).performClick();
		assertTrue(dialog.isFinishing());
		// Sleeping and then idling gives any delayed work from the dialog a chance to run. The
		// date must still be unset afterwards.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs.getCompleteUpdateDate());
	}

	private ListView movieList(Activity activity) throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The list screen puts a ListView into its content once loading ends, so waiting for child
		// 0 gives the loaded list.
		StandIn.waitFor(() -> content.getChildAt(0) instanceof ListView);
		return (ListView) content.getChildAt(0);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view through the adapter, so rows off screen can be read too.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void movieListShowsStoredMoviesAndNewBadgeUntilOpened() throws Exception {
		StandIn.updateMovies();
		Activity activity = Robolectric.buildActivity(MovieListActivity.class).setup().get();
		ListView list = movieList(activity);
		assertEquals(8, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("星際迷航者\nStar Drifter\n2026-11-20\n喜歡 4\n不喜歡 1\n", StandIn.screenText(first));
		// A movie that has not been opened shows the new badge.
		assertEquals(View.VISIBLE, first.findViewById(R.id.imageNew).getVisibility());

		list.performItemClick(first, 0, 0);
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(MovieInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("1", info.getStringExtra("id"));
		// Opening the info screen marks movie 1 as seen, so a newly built list hides its badge.
		Robolectric.buildActivity(MovieInfoActivity.class, info).setup();

		list = movieList(Robolectric.buildActivity(MovieListActivity.class).setup().get());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.imageNew).getVisibility());
	}

	private List<String> order(ListView list, int id) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			values.add(text(row(list, i), id));
		}
		return values;
	}

	@Test
	public void sortDialogOrdersByLikesDislikesOrDateAndIsKept() throws Exception {
		StandIn.updateMovies();
		Activity activity = Robolectric.buildActivity(MovieListActivity.class).setup().get();
		movieList(activity);
		activity.findViewById(R.id.icon2).performClick();
		// Item 1 puts movies 1 and 3 first, and item 2 below puts movie 4 first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("[1, 3]", order(movieList(activity), R.id.textId).subList(0, 2).toString());

		activity.findViewById(R.id.icon2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("4", order(movieList(activity), R.id.textId).get(0));

		activity.findViewById(R.id.icon2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The date order is checked on a newly built list, so the chosen order must have been
		// stored, not only applied.
		List<String> dates = order(movieList(Robolectric.buildActivity(MovieListActivity.class).setup().get()),
				R.id.textDate);
		List<String> sorted = new ArrayList<>(dates);
		// Dates are shown as yyyy-MM-dd, so reverse string order is the same as newest first.
		sorted.sort(Collections.reverseOrder());
		assertEquals(sorted, dates);
	}

	@Test
	public void movieInfoShowsAllFieldsCountsOpeningAndOpensShowtimes() throws Exception {
		StandIn.updateMovies();
		Activity info = open(MovieInfoActivity.class, "1");
		int[] ids = { R.id.movie_name, R.id.movie_date, R.id.length, R.id.type, R.id.directors, R.id.actors,
				R.id.company, R.id.web, R.id.mv_likes, R.id.mv_dislikes };
		StringBuilder shown = new StringBuilder();
		for (int id : ids) {
			shown.append(text(info, id)).append('|');
		}
		// Every field is joined with | in the order of ids, so one assertion checks all ten.
		assertEquals("星際迷航者|2026-11-20|128分|科幻,動作|林志遠|陳嘉文,王怡君,張大衛|星河影業|"
				+ "http://www.stardrifter-movie.example.com/|4|1|", shown.toString());
		assertTrue(text(info, R.id.plot).startsWith("一艘失去航道的貨船"));
		assertEquals(R.drawable.icon_gate_2,
				shadowOf(((ImageView) info.findViewById(R.id.rating)).getDrawable()).getCreatedFromResId());
		// Opening the info screen counts one click. Opening it again below makes 2.
		assertEquals(1, AppHelper.getMvClickNum(helper, "1"));

		info.findViewById(R.id.icon1).performClick();
		Intent showtimes = shadowOf(info).getNextStartedActivity();
		assertEquals(MovieTimeActivity.class.getName(), showtimes.getComponent().getClassName());
		assertEquals("1", showtimes.getStringExtra("id"));
		open(MovieInfoActivity.class, "1");
		assertEquals(2, AppHelper.getMvClickNum(helper, "1"));
	}

	private ListView showtimes(String mvId) throws Exception {
		Activity activity = open(MovieTimeActivity.class, mvId);
		// While the showtimes load, a dialog is shown; the list is ready once that dialog no
		// longer shows.
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return activity.findViewById(R.id.showtime_listview);
	}

	@Test
	public void showtimesListTheatersOfTheAreaAndOpenCalendarAndTheater() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to Taipei so the shown times are fixed. It is restored
		// afterwards so the other tests keep their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		try {
			showtimesOfMovie1();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void showtimesOfMovie1() throws Exception {
		StandIn.updateMovies();
		ListView list = showtimes("1");
		Activity activity = (Activity) list.getContext();
		assertEquals("地區：台北", text(activity, R.id.wtitle));
		// Four theaters are stored for movie 1, but the list has only two: those of the chosen
		// area.
		assertEquals(4, column("SELECT theater FROM Showtime WHERE movie = '1'").size());
		assertEquals(2, list.getAdapter().getCount());
		View row = row(list, 1);
		assertEquals("信義影城", text(row, R.id.title));
		assertEquals("數位, 3D", text(row, R.id.type));
		assertTrue(text(row, R.id.updateDate).matches("\\d{4}-\\d\\d-\\d\\d"));
		TableLayout times = row.findViewById(R.id.showtimes);
		assertEquals(2, times.getChildCount());
		// The times are laid out in two table rows, the second with three cells.
		assertEquals(3, ((TableRow) times.getChildAt(1)).getChildCount());

		// the server's 10:30 UTC is 06:30 PM in Taipei, the device's zone
		TextView first = (TextView) ((TableRow) times.getChildAt(0)).getChildAt(0);
		assertEquals("06 : 30 PM", first.getText().toString());
		first.performClick();
		Intent event = shadowOf(activity).getNextStartedActivity();
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = utc.format(new Date()).substring(0, 10);
		// The calendar Intent carries the start as UTC milliseconds of today at 10:30, not the
		// shown local time.
		assertEquals(utc.parse(today + " 10:30").getTime(), event.getLongExtra("beginTime", 0));
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("星際迷航者", event.getStringExtra("title"));
		assertEquals("信義影城", event.getStringExtra("eventLocation"));

		row.findViewById(R.id.title).performClick();
		Intent theater = shadowOf(activity).getNextStartedActivity();
		assertEquals(TheaterInfoActivity.class.getName(), theater.getComponent().getClassName());
		assertEquals("信義影城", theater.getStringExtra("name"));
		assertEquals("台北市信義區松壽路 20 號", theater.getStringExtra("toLocationAddr"));
		assertEquals("101", theater.getStringExtra("thId"));
		// Everything from the first digit to the line end is stripped, so the other theater's row
		// can be compared without its times and date.
		assertEquals("京華影城\nIMAX\n", StandIn.screenText(row(list, 0)).replaceAll("\\d.*\\n", ""));
	}

	@Test
	public void otherAreaShowsItsTheatersOrNoDataLabel() throws Exception {
		StandIn.updateMovies();
		// Area 1, named 桃園, replaces the default, so only that area's theaters are listed.
		prefs.setArea("1");
		prefs.setAreaName("桃園");
		ListView list = showtimes("2");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("桃園站前影城", text(row(list, 0), R.id.title));
		assertEquals(View.GONE, ((Activity) list.getContext()).findViewById(R.id.no_data_tex).getVisibility());

		// Movie 7 has no showtime in this area, so the list is empty and the no-data label shows.
		list = showtimes("7");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((Activity) list.getContext()).findViewById(R.id.no_data_tex).getVisibility());
	}
}
