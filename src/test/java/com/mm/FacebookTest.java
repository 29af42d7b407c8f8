/*
 * Robolectric tests of the screens that need a Facebook login or the server: settings login and
 * logout, the area choice, movie battles, comments and wall posts, recommendations, a fan's
 * profile, and what each screen does with no login. Most tests prepare state through StandIn. They
 * then wait with StandIn.waitFor for work that ends off the main thread, and only after that
 * assert on views, toasts, dialogs, stored preferences or the next started Intent. Dialog buttons
 * are clicked and then the main Looper is idled, because their actions run as queued messages.
 */
package com.mm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.mm.facebook.FacebookHelper;
import com.mm.helper.DatabaseHelper;
import com.mm.helper.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Used by the tests whose screens need both stored movies and a login. The other tests call
	 * only the StandIn steps they need, so they can check the states in between.
	 */
	private static void ready() throws Exception {
		StandIn.initApp();
		StandIn.updateMovies();
		StandIn.login();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A toast may appear only after background work, so this polls instead of checking once. Only
	 * the latest toast counts, so a match is missed if another toast follows it.
	 */
	private static void toast(String expected) throws Exception {
		StandIn.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Takes the next started Intent from the activity's queue and fails unless it targets cls.
	 * Each call consumes one Intent, so two calls in a row check two successive launches.
	 */
	private static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Picks an item of the latest dialog (the comment dialog) and confirms. */
	private static void choose(int item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		confirm(d);
	}

	/** The dialog's buttons act through a Handler message. */
	private static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without idling the main Looper, the queued click message never runs, and the dialog's
		// action has not happened when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the view still shows the resource (a placeholder) rather than a download. */
	private static boolean shows(ImageView v, int res) {
		// Drawables loaded from one resource share a ConstantState, so identity equality means the
		// placeholder is still shown. A downloaded image has its own state and makes this false.
		return v.getDrawable().getConstantState()
				== v.getResources().getDrawable(res, null).getConstantState();
	}

	private static void check(ListView list, String id) {
		// Only rows that already have a child view are searched, which is why the battle test
		// populates the list first. Each click toggles the checkbox, so calling this twice for one
		// id unchecks it.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (id.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("id"))) {
				list.getChildAt(i).findViewById(R.id.battle_checkbox).performClick();
			}
		}
	}

	@Test
	public void settingsLoginGreetsByNameLogoutClears() throws Exception {
		StandIn.start();
		// flag is static (it is set with a null target), so its value holds for every
		// SettingActivity built later in this test.
		Field flag = SettingActivity.class.getDeclaredField("flag");
		flag.setAccessible(true);
		flag.set(null, true); // a fresh process
		// recreated (as on rotation) before the login: the new screen greets
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().recreate().get();
		// No one has logged in yet, so the greeting starts empty.
		assertEquals("", text(s, R.id.helloText));
		s.findViewById(R.id.login).performClick();
		// The login finishes asynchronously, so the name appears only after it returns; the
		// success toast is checked after that.
		StandIn.waitFor(() -> "陳小明".equals(text(s, R.id.helloText)));
		assertEquals("Facebook 登入成功！", ShadowToast.getTextOfLatestToast());
		// reopened while logged in: the greeting comes from the stored name
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("陳小明", text(again, R.id.helloText));
		again.findViewById(R.id.login).performClick(); // logout
		assertEquals("", text(again, R.id.helloText));
		// Logout must clear both the shown greeting and the stored name, so a later screen has no
		// name to greet with.
		assertNull(new SharedPreferencesHelper(s).getFbName());
	}

	@Test
	public void settingsAreaChosenFromStoredAreasIsKept() throws Exception {
		StandIn.initApp();
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.insertArea(db, "4", "新北"); // a name with 北 that is not 台北
		db.close();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// No area has been stored yet, so the screen shows its default area name.
		assertEquals("台北", text(s, R.id.loc_text));
		s.findViewById(R.id.locationRadioButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The label at index 3 is checked before clicking it, so the stored values below follow
		// from that position: area id "3", name 高雄 and menu index 3.
		assertEquals("高雄", d.getListView().getAdapter().getItem(3));
		shadowOf(d).clickOnItem(3);
		confirm(d);
		assertEquals("高雄", text(s, R.id.loc_text));
		SharedPreferencesHelper p = new SharedPreferencesHelper(s);
		assertEquals("3", p.getArea());
		assertEquals("高雄", p.getAreaName());
		assertEquals(3, p.getAreaNameTag());
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("高雄", text(again, R.id.loc_text));
		again.findViewById(R.id.locationRadioButton).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Item 4 is the area inserted above. The last assertion shows it stored as name 新北, id 4
		// and index 4.
		shadowOf(d).clickOnItem(4);
		confirm(d);
		assertEquals("4", p.getArea());
		// confirmed without a choice: name, id and index stay as they were
		SettingActivity third = Robolectric.buildActivity(SettingActivity.class).setup().get();
		third.findViewById(R.id.locationRadioButton).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// The three values are joined into one string so that a failure shows all of them at once.
		assertEquals("新北 4 4", p.getAreaName() + " " + p.getArea() + " " + p.getAreaNameTag());
	}

	@Test
	public void battleOfTwoCheckedMoviesShowsWinnerAndOpensIt() throws Exception {
		ready();
		BattleListActivity b = Robolectric.buildActivity(BattleListActivity.class).setup().get();
		ListView list = b.findViewById(R.id.battle_listview);
		// Creates the row views so that check() can find them through getChildAt.
		shadowOf(list).populateItems();
		View send = b.findViewById(R.id.sendButton);
		// Send is enabled only while exactly two movies are checked. After 4 it is off, after 4
		// and 5 it is on, and after a third (6) it is off again and a warning toast appears.
		for (String id : new String[] { "4", "5", "6" }) {
			check(list, id);
			assertEquals(id.equals("5"), send.isEnabled());
		}
		assertEquals("只能選擇兩部電影對決！", ShadowToast.getTextOfLatestToast());
		check(list, "6"); // unchecked again
		assertTrue(send.isEnabled());
		send.performClick();
		Intent battle = next(b, BattleOutcomeActivity.class);
		assertEquals("4", battle.getStringExtra("idLeft"));
		assertEquals("5", battle.getStringExtra("idRight"));
		BattleOutcomeActivity o = Robolectric.buildActivity(BattleOutcomeActivity.class, battle).setup().get();
		// The winner arrives in the background. With 4 on the left and 5 on the right, the right
		// side wins, so only win_right shows WIN!! and win_left is hidden.
		StandIn.waitFor(() -> "WIN!!".equals(text(o, R.id.win_right)));
		// Both posters must have replaced the ic_menu_movie placeholder before the clicks below.
		StandIn.waitFor(() -> !shows(o.findViewById(R.id.movie_pic_left), R.drawable.ic_menu_movie)
				&& !shows(o.findViewById(R.id.movie_pic_right), R.drawable.ic_menu_movie));
		assertEquals(View.GONE, o.findViewById(R.id.win_left).getVisibility());
		// Both the go button and the winner's picture must open the info screen of the winner,
		// movie 5.
		o.findViewById(R.id.go_btn).performClick();
		assertEquals("5", next(o, MovieInfoActivity.class).getStringExtra("id"));
		o.findViewById(R.id.movie_pic_right).performClick();
		assertEquals("5", next(o, MovieInfoActivity.class).getStringExtra("id"));
	}

	@Test
	public void battleTieGoesToTheLeft() throws Exception {
		ready();
		// The left movie wins in every pair. (2,7) and (7,2) both give the left one, so the result
		// depends on position, not on the ids.
		for (String[] pair : new String[][] { { "2", "7" }, { "7", "2" }, { "3", "1" } }) {
			Intent i = new Intent().putExtra("idLeft", pair[0]).putExtra("idRight", pair[1]);
			BattleOutcomeActivity o = Robolectric.buildActivity(BattleOutcomeActivity.class, i).setup().get();
			// Waiting until go_btn is enabled is how the test knows the battle answer has arrived.
			StandIn.waitFor(() -> o.findViewById(R.id.go_btn).isEnabled());
			assertEquals("WIN!!", text(o, R.id.win_left));
			assertEquals(View.GONE, o.findViewById(R.id.win_right).getVisibility());
			o.findViewById(R.id.go_btn).performClick();
			assertEquals(pair[0], next(o, MovieInfoActivity.class).getStringExtra("id"));
		}
	}

	@Test
	public void commentSendsOpinionPostsOnWallAndLaterOpinionReplaces() throws Exception {
		ready();
		MovieInfoActivity m = Robolectric.buildActivity(MovieInfoActivity.class,
				new Intent().putExtra("id", "8")).setup().get();
		m.findViewById(R.id.commendBtn).performClick();
		choose(0); // like
		Callable<String> counts = () -> text(m, R.id.mv_likes) + "/" + text(m, R.id.mv_dislikes);
		// The counts read as likes/dislikes. After this like, movie 8 shows 1/1.
		StandIn.waitFor(() -> "1/1".equals(counts.call()));
		// After the comment is counted, a dialog asks whether to share it on the wall. Confirming
		// it posts the comment.
		AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要把你的評論分享到 Facebook 塗鴉牆嗎？", shadowOf(wall).getTitle());
		confirm(wall);
		toast("已分享到 Facebook 塗鴉牆！");
		// the same user now dislikes: the like is taken back, not kept beside it
		m.findViewById(R.id.commendBtn).performClick();
		choose(1);
		// 0/2 means the earlier like is gone and a dislike was added, so each user counts once per
		// movie.
		StandIn.waitFor(() -> "0/2".equals(counts.call()));
		// Graph refuses the post (a token no longer valid): the user is told it failed
		FacebookHelper.getFacebook().setAccessToken("EXPIRED");
		// The token is replaced before the second wall dialog is confirmed, so the post fails and
		// the failure toast is shown instead of the success one.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		toast("無法分享到 Facebook 塗鴉牆。");
	}

	@Test
	public void shareButtonPostsFeed() throws Exception {
		ready();
		MovieInfoActivity m = Robolectric.buildActivity(MovieInfoActivity.class,
				new Intent().putExtra("id", "3")).setup().get();
		m.findViewById(R.id.shareBtn).performClick();
		toast("已分享到 Facebook 塗鴉牆！");
	}

	@Test
	public void recommendPagesMoviesWithFansOpeningMovieAndFan() throws Exception {
		RecommendActivity.data = new ArrayList<>(); // an earlier empty answer: fetched again
		StandIn.initApp(); // recommended movies not stored yet are fetched
		StandIn.login();
		RecommendActivity r = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		// The first recommended movie is shown once it has been fetched. Three recommended movies
		// give three page numbers.
		StandIn.waitFor(() -> "雨港情書".equals(text(r, R.id.title)));
		assertEquals("1\n2\n3\n", StandIn.screenText(r.findViewById(R.id.pageNumbers)));
		ViewGroup table = r.findViewById(R.id.fans);
		TableRow fans = (TableRow) table.getChildAt(0);
		// Each fan of the shown movie gets one child in the first TableRow, and this movie has
		// three fans.
		assertEquals(3, fans.getChildCount());
		ImageView pic = r.findViewById(R.id.pic);
		StandIn.waitFor(() -> !shows(pic, R.drawable.ic_menu_movie)
				&& !shows((ImageView) fans.getChildAt(0), R.drawable.headphoto));
		pic.performClick();
		assertEquals("3", next(r, MovieInfoActivity.class).getStringExtra("id"));
		fans.getChildAt(0).performClick();
		// The fan's id travels as the "id" extra to FansPageActivity.
		assertEquals("100002", next(r, FansPageActivity.class).getStringExtra("id"));
		// Page buttons use their page number as the view id, so findViewById(2) finds the second
		// page.
		r.findViewById(2).performClick(); // page 2
		// Waiting on both the title and the row count makes sure the old page's rows were replaced
		// rather than added to.
		StandIn.waitFor(() -> "小熊歷險記".equals(text(r, R.id.title)) && table.getChildCount() == 1);
		assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount()); // fans of movie 5
	}

	@Test
	public void fanPageShowsGraphProfileAndOpensIt() throws Exception {
		StandIn.start();
		FansPageActivity f = Robolectric.buildActivity(FansPageActivity.class,
				new Intent().putExtra("id", "100004")).setup().get();
		// The name and picture for id 100004 load in the background, so the test waits for both
		// before reading the gender.
		StandIn.waitFor(() -> "張雅婷".equals(text(f, R.id.fans_name))
				&& !shows(f.findViewById(R.id.fans_pic), R.drawable.headphoto));
		assertEquals("female", text(f, R.id.fans_gender));
		f.findViewById(R.id.intent_fb).performClick();
		Intent view = shadowOf(f).getNextStartedActivity();
		// intent_fb opens the mobile profile page through a VIEW Intent built from the same id.
		assertEquals(Intent.ACTION_VIEW + " http://m.facebook.com/profile.php?id=100004",
				view.getAction() + " " + view.getDataString());
		f.findViewById(R.id.close_btn).performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void withoutLoginBattleCommentShareAndRecommendGoToSettings() throws Exception {
		StandIn.initApp();
		Intent i = new Intent().putExtra("idLeft", "1").putExtra("idRight", "2");
		BattleOutcomeActivity o = Robolectric.buildActivity(BattleOutcomeActivity.class, i).setup().get();
		// With no login, the battle screen sends the user to settings with a toast and finishes
		// itself.
		next(o, SettingActivity.class);
		assertEquals("請先登入Facebook！", ShadowToast.getTextOfLatestToast());
		assertTrue(o.isFinishing());
		MovieInfoActivity m = Robolectric.buildActivity(MovieInfoActivity.class,
				new Intent().putExtra("id", "8")).setup().get();
		m.findViewById(R.id.commendBtn).performClick();
		// With no login, commenting and sharing each open settings instead of sending anything.
		choose(0);
		next(m, SettingActivity.class);
		m.findViewById(R.id.shareBtn).performClick();
		next(m, SettingActivity.class);
		// Clears the earlier toast so that toast() below can only match one shown by the recommend
		// screen.
		ShadowToast.reset();
		// Cleared so that no list kept in this static field by an earlier test is reused.
		RecommendActivity.data = null;
		RecommendActivity r = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		toast("請先登入Facebook！");
		next(r, SettingActivity.class);
	}
}
