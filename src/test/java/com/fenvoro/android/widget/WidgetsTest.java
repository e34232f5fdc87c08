/*
 * Robolectric smoke tests of two widgets. A BatteryView built in code must take a level and draw.
 * A TypeTextAnimation on the login button must restore the button's text when stopped and run
 * again after being stopped.
 */
package com.fenvoro.android.widget;

import static com.fenvoro.android.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Button;

import com.fenvoro.android.R;
import com.fenvoro.android.ui.LoginActivity;
import com.fenvoro.android.utils.TypeTextAnimation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void batteryMadeInCodeTakesLevelAndDraws() {
		BatteryView v = new BatteryView(RuntimeEnvironment.getApplication());
		v.setPower(50, null);
		// The test passes if drawing onto a 60x30 bitmap throws nothing.
		v.draw(new Canvas(Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void loginButtonAnimationStartsAgainAfterStop() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button b = a.findViewById(R.id.btn_login);
		List<String> frames = Arrays.asList(a.getResources().getStringArray(R.array.login));
		TypeTextAnimation anim = new TypeTextAnimation(b, str(R.string.login), frames.toArray(new String[0]));
		anim.startAnimation();
		anim.stopAnimation();
		// Stopping puts back the text that was given to the constructor.
		assertEquals(str(R.string.login), b.getText().toString());
		anim.startAnimation();
		waitFor(() -> frames.contains(b.getText().toString()));
		// The button is disabled while the frames run.
		assertFalse(b.isEnabled());
		anim.stopAnimation();
	}
}
