/*
 * Robolectric checks of app start. The application object is MyApp, and the launcher entry
 * resolves first to LoginActivity, which shows the username field and login button. A layout
 * holding MyActionBar shows the title and action texts given in the layout.
 */
package com.fenvoro.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvoro.android.ui.LoginActivity;
import com.fenvoro.android.widget.MyActionBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsToLoginScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		// Limiting the query to the app's own package keeps other launcher entries out of the
		// list, so index 0 is the app's.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.fenvoro.android");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.txt_username));
		assertNotNull(a.findViewById(R.id.btn_login));
	}

	@Test
	public void actionBarReadsTitleAndActionFromLayout() {
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Inflated with no parent, using the login activity only as a context, to read how
		// MyActionBar takes its layout attributes.
		View root = LayoutInflater.from(a).inflate(R.layout.activity_guardian, null);
		MyActionBar bar = (MyActionBar) root.findViewById(R.id.myActionbar);
		// The title and action texts compared here come from the layout file, not from code.
		assertEquals("监护人", ((TextView) bar.findViewById(R.id.tv_title)).getText().toString());
		TextView action = (TextView) bar.findViewById(R.id.tv_action);
		assertEquals(View.VISIBLE, action.getVisibility());
		assertEquals("编辑", action.getText().toString());
	}
}
