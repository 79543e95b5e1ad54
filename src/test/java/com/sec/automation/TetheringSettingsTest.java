/*
 * Drives the TetheringSettings screen under Robolectric by clicking preferences, typing into its
 * dialogs and pressing buttons. Each test then checks the port-forwarding files, the
 * TETHER_ALWAYS_ON_MODE system setting, dialog and toast texts and stored preferences. The IP and
 * PORT files and the OTP feature property are shared state and are cleared around every test.
 * start() must run before any helper that reads the activity field.
 */
package com.sec.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import CaldaVia.OTPSecurityTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TetheringSettingsTest {
	/**
	 * These are absolute paths on the machine running the tests, so write() throws IOException
	 * unless /data/log exists and is writable there.
	 */
	private static final File IP = new File("/data/log/portfwd_ip");
	private static final File PORT = new File("/data/log/portfwd_port");
	/**
	 * The CscFeature stub reads this feature from the JVM system property of the same name.
	 */
	private static final String OTP = "CscFeature_RIL_EnableTetheringOtp";
	private final Context app = RuntimeEnvironment.getApplication();
	private TetheringSettings activity;

	/**
	 * Runs both before and after each test, so neither a leftover file nor the OTP flag reaches
	 * the next test; deleting an absent file just returns false.
	 */
	@Before
	@After
	public void clear() {
		IP.delete();
		PORT.delete();
		System.clearProperty(OTP);
	}

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage("com.sec.automation");
	}

	private void start() {
		activity = Robolectric.buildActivity(TetheringSettings.class, launcher()).setup().visible().get();
	}

	private void click(String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		// Idling the main looper runs what the click posted, so the dialog or toast exists before
		// the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog() {
		// Returns the most recent dialog of the test, which is why callers read it right after the
		// click that opened it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Assumes the dialog's view is the EditText itself, since the cast fails otherwise. Idling
	 * afterwards lets the button's handler finish.
	 */
	private void answer(String text, int button) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String summary(String key) {
		return activity.findPreference(key).getSummary().toString().trim();
	}

	private SwitchPreference alwaysMode() {
		return (SwitchPreference) activity.findPreference("switch_preference");
	}

	private String mode() {
		return Settings.System.getString(app.getContentResolver(), "TETHER_ALWAYS_ON_MODE");
	}

	/**
	 * Opens a fresh screen, taps the switch, checks that the message matches the outcome and
	 * returns whether the switch turned on. setChecked(false) then persists off without calling
	 * the change listener, so the next start() begins unchecked and a tap tries to turn the mode
	 * on again.
	 */
	private boolean switchOn() {
		start();
		click("switch_preference");
		boolean on = alwaysMode().isChecked();
		assertEquals(on ? "tethering always mode on! Please restart the phone"
				: "Invalid SIM or NOT engineer mode. Don't start tethering always mode", message());
		alwaysMode().setChecked(false);
		return on;
	}

	private static void write(File f, String s) throws IOException {
		Files.writeString(f.toPath(), s);
	}

	private static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}

	@Test
	public void launcherOpensScreenWithSavedValues() throws IOException {
		write(IP, "10.0.0.1");
		write(PORT, "8080");
		assertEquals(TetheringSettings.class.getName(), launcher().getComponent().getClassName());
		start();
		assertFalse(alwaysMode().isChecked());
		assertEquals("10.0.0.1", summary("ip_preference"));
		assertEquals("8080", summary("port_preference"));
	}

	@Test
	public void setsIpOnlyIfIpv4() throws IOException {
		write(IP, "10.0.0.1");
		start();
		click("ip_preference");
		assertEquals("Port Forwarding", shadowOf(dialog()).getTitle());
		assertEquals("Insert IP.", message());
		assertEquals("10.0.0.1", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		answer("255.255.255.255", AlertDialog.BUTTON_POSITIVE);
		assertEquals("255.255.255.255", read(IP));
		assertEquals("255.255.255.255", summary("ip_preference"));
		click("ip_preference");
		answer("256.1.1.1", AlertDialog.BUTTON_POSITIVE);
		assertEquals("This is not IPv4 Address", ShadowToast.getTextOfLatestToast());
		click("ip_preference");
		answer("1.1.1.1", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("255.255.255.255", read(IP));
	}

	@Test
	public void setsPortOnlyIfInRange() throws IOException {
		start();
		click("port_preference");
		assertEquals("Insert Port.", message());
		// 65535 is the largest port that is saved; 65536 and -1 fall just outside the range and
		// leave the file at 65535.
		answer("65535", AlertDialog.BUTTON_POSITIVE);
		assertEquals("65535", read(PORT));
		assertEquals("65535", summary("port_preference"));
		for (String port : new String[] {"65536", "-1"}) {
			click("port_preference");
			answer(port, AlertDialog.BUTTON_POSITIVE);
			assertEquals("This is not port", ShadowToast.getTextOfLatestToast());
			assertEquals("65535", read(PORT));
		}
	}

	@Test
	public void menuResetClearsBoth() throws IOException {
		write(IP, "10.0.0.1");
		write(PORT, "8080");
		start();
		// Reset is found by menu item id 2. It empties both files rather than deleting them, so
		// read() returns an empty string.
		assertEquals("Reset", shadowOf(activity).getOptionsMenu().findItem(2).getTitle());
		shadowOf(activity).clickMenuItem(2);
		assertEquals("", read(IP));
		assertEquals("", read(PORT));
		assertEquals("not set", summary("ip_preference"));
		assertEquals("not set", summary("port_preference"));
	}

	@Test
	public void turnsOnWithTestSim() {
		// Operator 00101 with no other properties set is enough to turn the mode on.
		SystemProperties.set("gsm.sim.operator.numeric", "00101");
		start();
		click("switch_preference");
		assertTrue(alwaysMode().isChecked());
		assertEquals("enabled", mode());
		assertEquals("Result", shadowOf(dialog()).getTitle());
		assertEquals("tethering always mode on! Please restart the phone", message());
	}

	@Test
	public void alwaysModeNeedsTestSimEngOrSalesCode() {
		// With no properties set, the switch stays off and the setting is never written, so it
		// reads back null.
		assertFalse(switchOn());
		assertEquals(null, mode());
		SystemProperties.set("gsm.sim.operator.numeric", "00101");
		// The same test operator fails once the SIM state is ABSENT, yet each sales code below
		// still succeeds.
		SystemProperties.set("gsm.sim.state", "ABSENT");
		assertFalse(switchOn());
		for (String code : new String[] {"CTC", "CHM", "CHC"}) {
			SystemProperties.set("ro.csc.sales_code", code);
			assertTrue(switchOn());
		}
		SystemProperties.set("ro.csc.sales_code", "");
		// An eng build succeeds without a sales code and leaves persist.data.mode as it was, while
		// adding board apq8084 empties it.
		SystemProperties.set("persist.data.mode", "x");
		SystemProperties.set("ro.build.type", "eng");
		assertTrue(switchOn());
		assertEquals("x", SystemProperties.get("persist.data.mode"));
		SystemProperties.set("ro.board.platform", "apq8084");
		assertTrue(switchOn());
		assertEquals("", SystemProperties.get("persist.data.mode"));
	}

	@Test
	public void authenticatesWithOtp() {
		System.setProperty(OTP, "true");
		SystemProperties.set("ro.build.type", "user");
		start();
		click("switch_preference");
		assertEquals("OTP Authentication", shadowOf(dialog()).getTitle());
		assertFalse(alwaysMode().isChecked());
		answer("wrong", AlertDialog.BUTTON_POSITIVE);
		assertEquals("OTP Authentication Failed!", message());
		click("switch_preference");
		// The second tap shows the key as "Key : " followed by five characters, and its code at
		// the current minute is typed back.
		String key = message().substring("Key : ".length());
		assertEquals(5, key.length());
		answer(OTPSecurityTest.code(key, 0), AlertDialog.BUTTON_POSITIVE);
		assertEquals("OTP Authentication enabled!", message());
		// Success is stored in the TETHEROTP preferences but leaves the switch off; only the
		// following tap turns the mode on.
		assertTrue(app.getSharedPreferences("TETHEROTP", Context.MODE_PRIVATE).getBoolean("ril.OTPAuth", false));
		assertFalse(alwaysMode().isChecked());
		click("switch_preference");
		assertTrue(alwaysMode().isChecked());
		assertEquals("enabled", mode());
	}

	@Test
	public void otpIsSkippedOnEngBuild() {
		System.setProperty(OTP, "true");
		SystemProperties.set("ro.build.type", "eng");
		assertTrue(switchOn());
	}

	@Test
	public void turnsOff() {
		// commit() writes synchronously, so the screen built next starts with the switch checked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch_preference", true).commit();
		start();
		assertTrue(alwaysMode().isChecked());
		click("switch_preference");
		assertFalse(alwaysMode().isChecked());
		assertEquals("disabled", mode());
		assertEquals("Result", shadowOf(dialog()).getTitle());
		// The expected text has two spaces before "off", and assertEquals compares it exactly.
		assertEquals("tethering always mode  off! Please restart the phone", message());
	}

	@Test
	public void homeAndBackClose() {
		for (int key : new int[] {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK}) {
			// A fresh screen is built for each key, since the previous one is finishing.
			start();
			activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertTrue(activity.isFinishing());
		}
	}
}
