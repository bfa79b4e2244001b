/*
 * Opens the food and dish detail screens with a URL, a token and an "add" value, then waits for
 * the stub server's answer. It checks the fields shown and the intent to AddDietRecordActivity
 * built from them. The last three tests cover failures: no token, a token the stub refuses and a
 * stopped server. Each failure must leave the add button disabled.
 */
package com.selvarel.chaoke.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarel.chaoke.entity.DietRecordEntity;
import com.selvarel.chaoke.ui.AddDietRecordActivity;
import com.selvarel.chaoke.ui.DetailOfDietActivity;
import com.selvarel.chaoke.ui.DetailOfDishesActivity;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A food's or dish's detail from the server, handed on to the diary's "add" screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends CatalogueTesting {

	/**
	 * setup() takes the activity through create, start and resume before it is returned. Every
	 * screen here gets "add" set to "lun", which the food test expects back on the add intent.
	 */
	private static <T extends Activity> T open(Class<T> screen, String url, String token) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("url", url);
		intent.putExtra("auth_token", token);
		intent.putExtra("add", "lun");
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheFoodAndAddsItWithItsUnits() throws Exception {
		DetailOfDietActivity screen = open(DetailOfDietActivity.class, RICE, TOKEN);
		// The add button stays disabled until the detail is loaded, so its becoming enabled shows
		// that the fields below are filled.
		waitFor(() -> screen.findViewById(R.id.add_diet).isEnabled());
		assertEquals("Rice", text(screen, R.id.detail_name));
		assertEquals("116大卡", text(screen, R.id.detail_calories));
		assertEquals("Carbohydrate 25.9 g, protein 2.6 g, fat 0.3 g per 100 g", text(screen, R.id.detail_nutrition));
		assertEquals("Quick energy", text(screen, R.id.detail_eat_function));
		assertEquals("Steamed white rice.", text(screen, R.id.detail_description));
		Bitmap picture = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.detail_avatar)).getDrawable())
				.getBitmap();
		assertEquals(16, picture.getWidth());

		// Clicking add hands on the loaded values. Name and calories are passed as shown, and the
		// food id matches the last segment of the URL. The picture goes as a Parcelable bitmap and
		// the units as a serialized list of DietRecordEntity.
		screen.findViewById(R.id.add_diet).performClick();
		Intent add = nextStarted();
		assertEquals(AddDietRecordActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("Rice", add.getStringExtra("name"));
		assertEquals("116大卡", add.getStringExtra("calories"));
		assertEquals("1", add.getStringExtra("food_id"));
		assertEquals("lun", add.getStringExtra("add"));
		assertNotNull(add.getParcelableExtra("bitmap"));
		@SuppressWarnings("unchecked")
		ArrayList<DietRecordEntity> units = (ArrayList<DietRecordEntity>) add.getSerializableExtra("unit");
		assertEquals(2, units.size());
		assertEquals("克", units.get(0).getUnit_name());
		assertEquals("1", units.get(0).getQuantities_per_unit());
		assertEquals("2", units.get(1).getUnit_id());
		assertEquals("bowl", units.get(1).getUnit_name());
		assertEquals("150", units.get(1).getQuantities_per_unit());
	}

	@Test
	public void showsHowTheDishIsCookedAndAddsIt() throws Exception {
		// Dishes use the same add flow. The dish name sits in the title view and the cooking steps
		// in the description.
		DetailOfDishesActivity screen = open(DetailOfDishesActivity.class, MAPO_TOFU, TOKEN);
		waitFor(() -> screen.findViewById(R.id.add_diet).isEnabled());
		assertEquals("Mapo tofu", text(screen, R.id.titleview));
		assertEquals("Simmer tofu with minced beef, chili bean paste and Sichuan pepper.",
				text(screen, R.id.detail_description));
		screen.findViewById(R.id.add_diet).performClick();
		Intent add = nextStarted();
		assertEquals("101", add.getStringExtra("food_id"));
		@SuppressWarnings("unchecked")
		ArrayList<DietRecordEntity> units = (ArrayList<DietRecordEntity>) add.getSerializableExtra("unit");
		assertEquals("plate", units.get(1).getUnit_name());
		assertEquals("300", units.get(1).getQuantities_per_unit());
	}

	@Test
	public void withoutTokenAsksToSignInAndOffersNothingToAdd() throws Exception {
		// With an empty token the screen asks the user to sign in, and the name field stays empty.
		DetailOfDietActivity screen = open(DetailOfDietActivity.class, RICE, "");
		assertEquals(screen.getString(R.string.login_first), toast());
		// Idling lets any remaining posts run before checking that the button stays disabled.
		idle();
		assertFalse(screen.findViewById(R.id.add_diet).isEnabled());
		assertEquals("", text(screen, R.id.detail_name));
	}

	@Test
	public void refusedTokenShowsADataErrorAndOffersNothingToAdd() throws Exception {
		// A token that does not match the stub user's is refused. The screen reports this as a
		// data error, not as a sign-in prompt.
		DetailOfDietActivity screen = open(DetailOfDietActivity.class, RICE, "expired-token");
		assertEquals(screen.getString(R.string.service_data_error), toast());
		assertFalse(screen.findViewById(R.id.add_diet).isEnabled());
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// Stopping the stub before the screen opens makes the request fail to connect, which is
		// reported with the network exception message.
		stub.stop();
		DetailOfDishesActivity screen = open(DetailOfDishesActivity.class, MAPO_TOFU, TOKEN);
		assertEquals(screen.getString(R.string.main_menu_network_connection_exception), toast());
		assertFalse(screen.findViewById(R.id.add_diet).isEnabled());
	}
}
