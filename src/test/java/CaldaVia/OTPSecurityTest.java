/*
 * Rebuilds the one-time code for a key at a given minute offset on the GMT clock. It checks that
 * OTPSecurity.CheckOTP accepts codes up to three minutes old for the right key and rejects older
 * codes or another key's code.
 */
package CaldaVia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class OTPSecurityTest {
	// The code that the tool handing out codes gives for a key, minutesAgo minutes back.
	public static String code(String key, int minutesAgo) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.add(Calendar.MINUTE, -minutesAgo);
		// Two-digit fields run year, month, minute, day, hour, so month 3, minute 7, day 9 and
		// hour 14 append 03070914 after the year digits.
		String s = key + String.format(Locale.ROOT, "%02d%02d%02d%02d%02d", c.get(Calendar.YEAR) - 2000,
				c.get(Calendar.MONTH) + 1, c.get(Calendar.MINUTE), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY));
		int h = 0;
		for (char ch : s.toCharArray()) {
			h = h * 33 + ch;
		}
		return Integer.toString(Math.abs(h));
	}

	@Test
	public void acceptsTheKeysCodeOnlyWithinItsWindow() {
		OTPSecurity otp = new OTPSecurity();
		assertTrue(otp.CheckOTP(code("ab12c", 0), "ab12c"));
		assertTrue(otp.CheckOTP(code("ab12c", 3), "ab12c"));
		assertFalse(otp.CheckOTP(code("ab12c", 6), "ab12c"));
		assertFalse(otp.CheckOTP(code("zz99z", 0), "ab12c"));
	}
}
