/*
 * Drives the diet catalogue screen against the stub server that CatalogueTesting sets up. The test
 * waits for the food groups to load, taps a group, switches to the cuisine lists, taps a cuisine,
 * then opens search and leaves the screen. Every tap is checked through nextStarted, which returns
 * started intents in the order they were started, so the assertions must follow the order of the
 * clicks.
 */
package com.selvarel.chaoke.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.selvarel.chaoke.ui.DietFragmentActivity;
import com.selvarel.chaoke.ui.KindsOfDietActivityGroup;
import com.selvarel.chaoke.ui.KindsOfDietFragmentActivity;
import com.selvarel.chaoke.ui.SearchDietActivity;
import com.selvarel.trainingbox.ui.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue screen lists food groups and cuisines from the server and opens the search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueScreenTest extends CatalogueTesting {

	@Test
	public void showsFoodGroupsAndCuisinesAndOpensWhatIsTapped() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DietFragmentActivity.class);
		// The "add" extra given here must come back unchanged on each list intent the screen
		// starts, so it is followed through the taps below.
		start.putExtra("add", "lun");
		DietFragmentActivity screen = Robolectric.buildActivity(DietFragmentActivity.class, start).setup().get();
		ListView groups = (ListView) screen.findViewById(R.id.lv_diet);
		// The list has no adapter until the loaded groups are shown, so the test polls for one.
		// Each row shows a group's name with its food count.
		waitFor(() -> groups.getAdapter() != null);
		assertEquals(Arrays.asList("Staples (8)", "Fruit (3)", "Dairy (2)"), rows(groups, R.id.diet_name));

		// Only the position matters to this click: a null view and id 0 still tap the first row,
		// Staples. Its intent must carry the group's URL, its name, the action "diet", the
		// signed-in token and the "add" value.
		groups.performItemClick(null, 0, 0);
		Intent list = nextStarted();
		assertEquals(KindsOfDietActivityGroup.class.getName(), list.getComponent().getClassName());
		assertEquals(GROUP_STAPLES, list.getStringExtra("url"));
		assertEquals("Staples", list.getStringExtra("name"));
		assertEquals("diet", list.getStringExtra("action"));
		assertEquals(TOKEN, list.getStringExtra("auth_token"));
		assertEquals("lun", list.getStringExtra("add"));

		// The cuisines button fills a second pair of lists. The three cuisines are split over
		// them, two on the left and one on the right. A tap on the left column opens
		// KindsOfDietFragmentActivity with the action "dishes" instead of the group screen.
		screen.findViewById(R.id.kinds_of_dishes).performClick();
		ListView left = (ListView) screen.findViewById(R.id.lv_dishes);
		ListView right = (ListView) screen.findViewById(R.id.lv_dishes2);
		waitFor(() -> left.getAdapter() != null);
		assertEquals(Arrays.asList("Sichuan (3)", "Home style (2)"), rows(left, R.id.dishes_name));
		assertEquals(Arrays.asList("Cantonese (2)"), rows(right, R.id.dishes_name));
		left.performItemClick(null, 0, 0);
		Intent dishes = nextStarted();
		assertEquals(KindsOfDietFragmentActivity.class.getName(), dishes.getComponent().getClassName());
		assertEquals(CUISINE_SICHUAN, dishes.getStringExtra("url"));
		assertEquals("dishes", dishes.getStringExtra("action"));
		assertEquals("lun", dishes.getStringExtra("add"));

		screen.findViewById(R.id.tv_search_diet).performClick();
		Intent search = nextStarted();
		assertEquals(SearchDietActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(TOKEN, search.getStringExtra("auth_token"));
		// The return button only finishes the screen, and isFinishing is already true right after
		// the click.
		screen.findViewById(R.id.return_btn).performClick();
		assertTrue(screen.isFinishing());
	}
}
