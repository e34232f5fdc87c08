// Start of the app on this machine: the host's part only. Robolectric stands in for the phone:
// it starts the watch service stand-in with a data file, points the app at it, creates MyApp,
// starts and resumes the manifest's launcher activity, prints its name and the texts it shows.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class AppRunner {

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/watch-data.json");
		WatchService service = WatchService.start(0, data);
		System.setProperty("fenvoro.ws", service.baseUrl());
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.out.println("watch service stand-in: " + service.baseUrl());
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		service.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, 0).get(0);
			Class<? extends Activity> launcher = Class.forName(info.activityInfo.name)
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			System.out.println("activity: " + activity.getClass().getName());
			print(activity.getWindow().getDecorView());
		}

		private static void print(View view) {
			if (view instanceof TextView && view.isShown()) {
				CharSequence text = ((TextView) view).getText();
				if (text.length() > 0) System.out.println("  " + text);
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
			}
		}
	}
}
