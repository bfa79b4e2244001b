/*
 * Builds the ranked food lists in three hosts. KindsOfDietActivityGroup embeds one activity per
 * ranking through LocalActivityManager, KindsOfDietFragmentActivity pages three fragments in a
 * ViewPager, and a ranking activity is also opened on its own. Lists load six rows per page, and
 * scrollToEnd asks for the next page until the server has none. The tests check each ranking's
 * order, the detail intent a tap starts, and that lists start over when a tab's view or the whole
 * screen is recreated.
 */
package com.selvarel.chaoke.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selvarel.chaoke.ui.CaloriesDetailActivity;
import com.selvarel.chaoke.ui.DetailOfDietActivity;
import com.selvarel.chaoke.ui.DetailOfDishesActivity;
import com.selvarel.chaoke.ui.FullnessDetailActivity;
import com.selvarel.chaoke.ui.KindsOfDietActivityGroup;
import com.selvarel.chaoke.ui.KindsOfDietFragmentActivity;
import com.selvarel.chaoke.ui.PopularDetailActivity;
import com.selvarel.trainingbox.ui.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

/** A group's or cuisine's foods ranked by popularity, calories or fullness, page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RankedListsTest.NoSdkSandbox.class)
public class RankedListsTest extends CatalogueTesting {

	/**
	 * KindsOfDietActivityGroup embeds its tabs with LocalActivityManager, whose launch asks whether
	 * the activity belongs to an SDK sandbox, which Robolectric's package manager cannot answer.
	 * The host has none.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every intent is answered as not belonging to a sandbox, so the launch goes on as a
			// normal activity start.
			return false;
		}
	}

	/**
	 * Sets the extras every list screen here reads. "add" is "am" so that detail intents can be
	 * checked for passing it on.
	 */
	private static Intent listOf(Class<? extends Activity> screen, String url, String action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("url", url);
		intent.putExtra("auth_token", TOKEN);
		intent.putExtra("name", "Staples");
		intent.putExtra("action", action);
		intent.putExtra("add", "am");
		return intent;
	}

	/**
	 * The visible list belongs to whichever tab activity the group shows at the moment, so it must
	 * be looked up again after a tab switch.
	 */
	private static ListView shown(KindsOfDietActivityGroup group) {
		return (ListView) group.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.lv_diet_popular);
	}

	/**
	 * Waits for exactly size named rows, which also rules out an earlier page still being shown,
	 * then reads them again for the assertion.
	 */
	private static List<String> names(ListView list, int size) throws InterruptedException {
		waitFor(() -> rows(list, R.id.popular_diet_name).size() == size);
		return rows(list, R.id.popular_diet_name);
	}

	@Test
	public void groupListsFoodsByPopularityAndLoadsFurtherPagesOnScroll() throws Exception {
		KindsOfDietActivityGroup group = Robolectric.buildActivity(KindsOfDietActivityGroup.class,
				listOf(KindsOfDietActivityGroup.class, GROUP_STAPLES, "diet")).setup().get();
		ListView list = shown(group);
		assertEquals(Arrays.asList("Rice", "Noodles", "Steamed bun", "Oatmeal", "Sweet potato", "Corn"),
				names(list, 6));
		assertEquals("116大卡", rows(list, R.id.popular_diet_calories).get(0));
		// The first scroll to the end loads the second page, which adds the two remaining staples
		// after the first six for eight in all.
		scrollToEnd(list);
		assertEquals(Arrays.asList("Whole wheat bread", "Millet porridge"), names(list, 8).subList(6, 8));
		// A further scroll finds nothing more: a toast says so and the row count stays at eight.
		scrollToEnd(list);
		assertEquals(group.getString(R.string.have_no_load_data), toast());
		assertEquals(8, rows(list, R.id.popular_diet_name).size());

		// Position 7 is the last of the eight foods, and its detail URL ends in 8, so the tap maps
		// the position to that row's food.
		list.performItemClick(null, 7, 0);
		Intent detail = nextStarted();
		assertEquals(DetailOfDietActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://www.fitness-api.example/api/foods/8", detail.getStringExtra("url"));
		assertEquals(TOKEN, detail.getStringExtra("auth_token"));
		assertEquals("am", detail.getStringExtra("add"));
	}

	@Test
	public void caloriesTabRanksLowestFirstPageByPageAndFullnessTabMostFillingFirst() throws Exception {
		KindsOfDietActivityGroup group = Robolectric.buildActivity(KindsOfDietActivityGroup.class,
				listOf(KindsOfDietActivityGroup.class, GROUP_STAPLES, "diet")).setup().get();
		// The calories tab swaps the embedded activity for CaloriesDetailActivity, which orders
		// the same staples from fewest calories, still six to a page.
		group.findViewById(R.id.kinds_of_diet_calories).performClick();
		assertEquals(CaloriesDetailActivity.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		ListView list = shown(group);
		assertEquals(Arrays.asList("Millet porridge", "Oatmeal", "Sweet potato", "Corn", "Rice", "Noodles"),
				names(list, 6));
		scrollToEnd(list);
		assertEquals(Arrays.asList("Steamed bun", "Whole wheat bread"), names(list, 8).subList(6, 8));

		// The fullness tab switches once more, and its first page loads with its own order.
		group.findViewById(R.id.kinds_of_diet_fullness).performClick();
		assertEquals(FullnessDetailActivity.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(Arrays.asList("Oatmeal", "Steamed bun", "Corn", "Sweet potato", "Rice", "Noodles"),
				names(shown(group), 6));
	}

	@Test
	public void cuisineTabsRankItsDishesAndOpenADish() throws Exception {
		KindsOfDietFragmentActivity screen = Robolectric.buildActivity(KindsOfDietFragmentActivity.class,
				listOf(KindsOfDietFragmentActivity.class, CUISINE_SICHUAN, "dishes")).setup().get();
		// Selecting the fullness tab and idling lets the pager bring up its pages, so all three
		// fragments have views when they are read below.
		screen.findViewById(R.id.kinds_of_diet_fullness).performClick();
		idle();
		// These are the expected first pages of the three tabs in pager order. The other tests
		// show page 0 in popularity order and page 1 in calories order.
		String[][] orders = { { "Mapo tofu", "Kung pao chicken", "Dan dan noodles" },
				{ "Dan dan noodles", "Mapo tofu", "Kung pao chicken" },
				{ "Dan dan noodles", "Kung pao chicken", "Mapo tofu" } };
		ListView[] pages = new ListView[3];
		for (int page = 0; page < 3; page++) {
			// FragmentPagerAdapter tags each fragment "android:switcher:" plus the pager's id and
			// the page index, which lets the test find a page's fragment without the adapter.
			Fragment fragment = screen.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.kinds_of_mViewPager + ":" + page);
			pages[page] = (ListView) fragment.getView().findViewById(R.id.lv_diet_popular);
			assertEquals(Arrays.asList(orders[page]), names(pages[page], 3));
		}
		// The fullness page puts Dan dan noodles first. A tap on it opens DetailOfDishesActivity
		// because the cuisine screen was opened with action "dishes".
		pages[2].performItemClick(null, 0, 0);
		Intent detail = nextStarted();
		assertEquals(DetailOfDishesActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://www.fitness-api.example/api/foods/cuisines/107", detail.getStringExtra("url"));
		assertEquals("am", detail.getStringExtra("add"));
	}

	private static ListView tab(KindsOfDietFragmentActivity screen, int page) {
		Fragment fragment = screen.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.kinds_of_mViewPager + ":" + page);
		// Returns null once the pager has destroyed the fragment's view, which happens to a page
		// outside its offscreen range.
		return fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.lv_diet_popular);
	}

	@Test
	public void aTabSwipedAwayAndBackStartsAgainAtItsFirstPageAndTheScreenSurvivesRecreation() throws Exception {
		ActivityController<KindsOfDietFragmentActivity> controller = Robolectric.buildActivity(
				KindsOfDietFragmentActivity.class, listOf(KindsOfDietFragmentActivity.class, GROUP_STAPLES, "diet")).setup();
		KindsOfDietFragmentActivity screen = controller.get();
		names(tab(screen, 0), 6);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.kinds_of_mViewPager);
		// Jumping two pages without animation takes page 0 out of range, so its view is destroyed,
		// as the null check below shows.
		pager.setCurrentItem(2, false);
		assertEquals(null, tab(screen, 0));
		// Coming back builds a new view for page 0. Its list must load its first page again, with
		// Rice first.
		pager.setCurrentItem(0, false);
		ListView popular = tab(screen, 0);
		assertEquals("Rice", names(popular, 6).get(0));
		popular.performItemClick(null, 0, 0);
		assertEquals(RICE, nextStarted().getStringExtra("url"));

		// recreate destroys the activity and builds a new one from the same intent. Both tabs must
		// load their first page again in the new instance.
		screen = controller.recreate().get();
		assertEquals("Rice", names(tab(screen, 0), 6).get(0));
		assertEquals("Millet porridge", names(tab(screen, 1), 6).get(0));
	}

	@Test
	public void aRankedScreenAsksOnceForAPageItIsLoadingSkipsItsFooterAndLoadsAgainWhenRecreated() throws Exception {
		ActivityController<FullnessDetailActivity> controller = Robolectric.buildActivity(FullnessDetailActivity.class,
				listOf(FullnessDetailActivity.class, GROUP_STAPLES, "diet")).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.lv_diet_popular);
		names(list, 6);
		// The first scroll to the end starts loading the next page and adds a footer row while
		// that page loads.
		scrollToEnd(list);
		// A second idle event arriving while that page is still loading must not start another
		// request. The eight rows counted below show that a single page was added.
		controller.get().onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Position 6 is the footer after the six loaded rows. It is disabled, so a tap on it is
		// not taken as a food.
		assertFalse(list.getAdapter().isEnabled(6));
		// The footer is removed once the page arrives, leaving the eight rows.
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(8, rows(list, R.id.popular_diet_name).size());

		// A recreated fullness screen loads again from its first page, Oatmeal first. The
		// popularity screen, recreated right after setup, must also show Rice first.
		assertEquals("Oatmeal", names((ListView) controller.recreate().get().findViewById(R.id.lv_diet_popular), 6).get(0));
		PopularDetailActivity popular = Robolectric.buildActivity(PopularDetailActivity.class,
				listOf(PopularDetailActivity.class, GROUP_STAPLES, "diet")).setup().recreate().get();
		assertEquals("Rice", names((ListView) popular.findViewById(R.id.lv_diet_popular), 6).get(0));
	}
}
