/*
 * Checks a one-time code against a key by hashing the key joined to a GMT time stamp for each of
 * six one-minute offsets. CheckOTP builds each candidate from GetDateString and MakeHashCode and
 * accepts the first decimal hash that matches.
 */
package CaldaVia;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class OTPSecurity {
	
	public boolean CheckOTP(String strInputKey, String strKey)
	{
		int nMinute = 5;
		// i runs 5 down to 0, so the offsets passed are 4, 3, 2, 1, 0 and -1 minutes. A code made
		// up to four minutes ago, or one minute ahead, is accepted.
		for(int i = nMinute; i > -1; i--)
		{
			String strCompare = strKey + GetDateString(i-1);
			int nHashCode = MakeHashCode(strCompare);
			String strHashCode = Integer.toString(nHashCode);
			if(strInputKey.equalsIgnoreCase(strHashCode))
			{
				return true;
			}
		}
		return false;
	}
	
	// GMT time shifted back by nMinute minutes, as year, month, minute, day, hour (two digits each)
	private String GetDateString(int nMinute)
	{
		TimeZone tz = TimeZone.getTimeZone("GMT"); 
		Calendar cal = Calendar.getInstance(tz); 
		cal.add(Calendar.MINUTE, (nMinute * -1));
		
		
		DecimalFormat dfYear = new DecimalFormat("00");
		String year = dfYear.format(cal.get(Calendar.YEAR)-2000);
		
		DecimalFormat dfMonth = new DecimalFormat("00");
		String month = dfMonth.format(cal.get(Calendar.MONTH)+1);
		
		DecimalFormat dfMinute = new DecimalFormat("00");
		String minute = dfMinute.format(cal.get(Calendar.MINUTE));
		
		DecimalFormat dfDay = new DecimalFormat("00");
		String day = dfDay.format(cal.get(Calendar.DATE));
		
		DecimalFormat dfHour = new DecimalFormat("00");
		String hour = dfHour.format(cal.get(Calendar.HOUR_OF_DAY));
		
		return year + month + minute + day + hour;
	}
	
	private int MakeHashCode(String strKey)
	{
		int nHashValue = 0;
		for(int nIdx = 0; nIdx < strKey.length(); nIdx++)
		{
			// Computes hash*33 + char for each character, and int overflow wraps silently.
			nHashValue = ((nHashValue << 5) + nHashValue) + strKey.charAt(nIdx); 
		}
		// The sign is dropped so the decimal string has no minus sign. Integer.MIN_VALUE negates
		// to itself.
		if(nHashValue < 0)
		{
			nHashValue  = nHashValue * -1;
		}
		return nHashValue;
	}
}
