/*
 * Runs SearchDietActivity against the stub server. Typing a query and clicking the search button
 * fills the results list. A tap opens the food or dish detail according to the row's kind, and
 * scrolling to the end pages through further results. The same button closes the screen when the
 * field is empty.
 */
package com.selvarel.chaoke.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selvarel.chaoke.ui.DetailOfDietActivity;
import com.selvarel.chaoke.ui.DetailOfDishesActivity;
import com.selvarel.chaoke.ui.SearchDietActivity;
import com.selvarel.trainingbox.ui.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Searching the catalogue's foods and dishes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest extends CatalogueTesting {

	private SearchDietActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchDietActivity.class);
		intent.putExtra("auth_token", TOKEN);
		return Robolectric.buildActivity(SearchDietActivity.class, intent).setup().get();
	}

	/**
	 * The list is looked up after the click, so callers get the ListView that will show the
	 * results once they load.
	 */
	private static ListView search(SearchDietActivity screen, String query) {
		((EditText) screen.findViewById(R.id.ed_search_diet)).setText(query);
		screen.findViewById(R.id.search_diet).performClick();
		return (ListView) screen.findViewById(R.id.lv_search_diet);
	}

	@Test
	public void listsMatchingFoodsAndDishesAndOpensTheirDetail() throws Exception {
		SearchDietActivity screen = open();
		// The upper-case query still matches Rice and Fried rice with egg, so matching ignores
		// case. One match is a food and the other a dish.
		ListView list = search(screen, "RICE");
		waitFor(() -> rows(list, R.id.search_name).size() == 2);
		assertEquals(Arrays.asList("Rice", "Fried rice with egg"), rows(list, R.id.search_name));
		assertEquals(Arrays.asList("116大卡", "163大卡"), rows(list, R.id.search_calories));

		// A food row opens DetailOfDietActivity with its URL and the token, while the dish row
		// below opens DetailOfDishesActivity.
		list.performItemClick(null, 0, 0);
		Intent food = nextStarted();
		assertEquals(DetailOfDietActivity.class.getName(), food.getComponent().getClassName());
		assertEquals(RICE, food.getStringExtra("url"));
		assertEquals(TOKEN, food.getStringExtra("auth_token"));
		list.performItemClick(null, 1, 0);
		Intent dish = nextStarted();
		assertEquals(DetailOfDishesActivity.class.getName(), dish.getComponent().getClassName());
		assertEquals("http://www.fitness-api.example/api/foods/cuisines/106", dish.getStringExtra("url"));
	}

	@Test
	public void emptyQueryOnlyClosesAndUnknownFoodIsReported() throws Exception {
		SearchDietActivity screen = open();
		Button button = (Button) screen.findViewById(R.id.search_diet);
		((EditText) screen.findViewById(R.id.ed_search_diet)).setText("pizza");
		// With text in the field the button shows the search label. The unknown food brings a
		// toast and leaves the list empty.
		assertEquals(screen.getString(R.string.scan), button.getText().toString());
		button.performClick();
		assertEquals(screen.getString(R.string.not_scan_related_food), toast());
		assertEquals(0, rows((ListView) screen.findViewById(R.id.lv_search_diet), R.id.search_name).size());

		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.ed_search_diet)).setText("");
		// Clearing the field turns the label into cancel, and a click then finishes the screen
		// without searching.
		assertEquals(screen.getString(R.string.cancel), button.getText().toString());
		button.performClick();
		assertTrue(screen.isFinishing());
		// Idling lets anything the click posted run, so a late toast would still be caught by the
		// null check.
		idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void scrollingToTheEndLoadsFurtherPagesUntilNoneAreLeft() throws Exception {
		SearchDietActivity screen = open();
		ListView list = search(screen, "e");
		// The query "e" comes back six rows at a time: 6, then 12, then the last 2 for 14. A
		// further scroll only shows the no-more-data toast.
		waitFor(() -> rows(list, R.id.search_name).size() == 6);
		assertEquals(Arrays.asList("Tomato and egg", "Rice", "Kung pao chicken", "Apple", "Noodles",
				"Fried rice with egg"), rows(list, R.id.search_name));
		scrollToEnd(list);
		waitFor(() -> rows(list, R.id.search_name).size() == 12);
		scrollToEnd(list);
		waitFor(() -> rows(list, R.id.search_name).size() == 14);
		assertEquals(Arrays.asList("Pineapple", "Millet porridge"), rows(list, R.id.search_name).subList(12, 14));
		scrollToEnd(list);
		assertEquals(screen.getString(R.string.have_no_load_data), toast());

		// A new query replaces the earlier results, leaving only its two matches.
		ListView again = search(screen, "noodles");
		waitFor(() -> rows(again, R.id.search_name).size() == 2);
		assertEquals(Arrays.asList("Noodles", "Dan dan noodles"), rows(again, R.id.search_name));
	}
}
