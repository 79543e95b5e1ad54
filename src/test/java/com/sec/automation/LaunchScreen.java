/*
 * Resolves the app's launcher intent, loads the activity class it names and runs that class
 * through Robolectric's lifecycle until visible. It then prints each top-level preference as title
 * and summary, followed by each options-menu title.
 */
package com.sec.automation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: `mvn -B test -Dtest=LaunchScreen` opens the screen as the launcher does and prints what it shows.
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {
	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.sec.automation");
		// asSubclass throws ClassCastException if the launcher activity is not a
		// PreferenceActivity, and a missing launcher entry leaves intent null.
		Class<? extends PreferenceActivity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(PreferenceActivity.class);
		PreferenceActivity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		PreferenceScreen prefs = activity.getPreferenceScreen();
		// Only the screen's direct children are listed, and entries inside a category are not
		// walked; a null summary prints as null.
		for (int i = 0; i < prefs.getPreferenceCount(); i++) {
			Preference p = prefs.getPreference(i);
			System.out.println(p.getTitle() + ": " + p.getSummary());
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}
	}
}
