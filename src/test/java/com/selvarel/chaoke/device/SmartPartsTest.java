/*
 * Checks the smart-parts screen against the binding table. A device bound to the signed-in user
 * shows a check icon, while others show an add icon. A long press removes the binding and swaps
 * the icon. A tap on an unbound kind starts the binding scan with that kind's name and code.
 */
package com.selvarel.chaoke.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.ui.BindingScanActivity;
import com.selvarel.chaoke.ui.SmartPartsActivity;
import com.selvarel.trainingbox.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartPartsTest extends DeviceTestBase {

	/**
	 * Compound drawables are ordered left, top, right, bottom, so index 2 is the right icon; the
	 * shadow reports the resource it was created from.
	 */
	private static int rightIcon(Button b) {
		return shadowOf(b.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void checkMarksBoundDevicesLongPressUnbindsAndTapOpensTheScanForThatKind() {
		bind("scales", "07", SCALE_MAC, EMAIL);
		// This binding belongs to another user, so the dumbbell button must still show the add
		// icon.
		bind("dumbbell", "32", "C8:FD:19:00:00:20", "bob@mail.example");
		SmartPartsActivity parts = Robolectric.buildActivity(SmartPartsActivity.class).setup().get();
		Button scale = parts.findViewById(R.id.but_electronics);
		assertEquals(R.drawable.binding_gou, rightIcon(scale));
		assertEquals(R.drawable.parts_add, rightIcon((Button) parts.findViewById(R.id.but_dumbbell)));

		assertTrue(scale.performLongClick());
		assertEquals(R.drawable.parts_add, rightIcon(scale));
		// The long press deletes the stored row, not just the icon.
		assertFalse(new BindingDeviceDao(parts).existsByDeviceName("scales", EMAIL));

		parts.findViewById(R.id.but_ropeskipp).performClick();
		Intent scan = shadowOf(parts).getNextStartedActivity();
		assertEquals(BindingScanActivity.class.getName(), scan.getComponent().getClassName());
		assertArrayEquals(new String[] { "ropeskip", "01" }, scan.getStringArrayExtra("devicetype"));
	}
}
