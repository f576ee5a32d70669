/*
 * The start: runs the app the way its host does, under Robolectric. It starts LoadingActivity with
 * im.host pointed at the stub server (-Dim.host=...; without it a stub is started in-process), lets
 * the splash run, and prints the screen it reaches with the texts it shows. -Dim.user and
 * -Dim.password stand for a device that signed in before: they are saved as the app saves them.
 * Run it with: mvn -q test -Dtest=AppStart -Dim.host=http://127.0.0.1:8080/do.aspx
 */
package imstub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvano.im.activity.LoadingActivity;
import com.torvano.im.activity.LoginActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AppStart {

	@Test
	public void start() {
		if (System.getProperty("im.host") == null) {
			AndroidHost.server();
		}
		if (System.getProperty("im.user") != null) {
			Profile.setUserName(System.getProperty("im.user"));
			Profile.setPassword(System.getProperty("im.password"));
		}
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AndroidHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000);
		String name = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName();
		// Any activity other than MainActivity is awaited as LoginActivity. An intent for a third
		// class is dropped by `next`, which then fails after 5000 ms if no LoginActivity follows;
		// the system would have started that activity.
		Activity reached = name.equals(MainActivity.class.getName())
				? AndroidHost.next(MainActivity.class, 5000) : AndroidHost.next(LoginActivity.class, 5000);
		AndroidHost.run(5000);
		System.out.println("Screen: " + reached.getClass().getSimpleName());
		print(reached.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
