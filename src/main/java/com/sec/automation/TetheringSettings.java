/*
 * A preference screen with one switch that turns tethering always-on mode on or off through
 * Settings.System "TETHER_ALWAYS_ON_MODE". Two entries edit a port-forwarding IP and port, each
 * stored as a single line in a file under /data/log. After every write or reset, GetPortFwdText
 * rereads both files to refresh the summaries. Turning the mode on is gated either by an OTP
 * dialog, whose success is remembered in SharedPreferences "TETHEROTP", or by build type, SIM and
 * sales-code checks. Turning it off always succeeds. Both directions ask for a restart.
 */
package com.sec.automation;

import CaldaVia.OTPSecurity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TetheringSettings extends PreferenceActivity {
	
	private SwitchPreference mTetheringAlwaysModeSwitch;
	private Preference mPortfwdIp;
    private Preference mPortfwdPort;
    MenuItem mMenuReset;
	/**
	 * One builder shared by every ResultMessage call. Each call overwrites its icon, title and
	 * message before showing it.
	 */
	private AlertDialog.Builder builder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tethering_setting);
		
		mTetheringAlwaysModeSwitch = (SwitchPreference) findPreference("switch_preference");
		// isChecked still holds the state from before the change, so checked means the user is
		// switching off. Returning false keeps the switch where it was, for example while the OTP
		// dialog is pending or a check failed.
		mTetheringAlwaysModeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SwitchPreference switchPreference = (SwitchPreference) preference;
				if(switchPreference.isChecked()) 
					return tetherAlwaysOn(false); 
				else
					return tetherAlwaysOn(true);		 
			}
		});
		
		mPortfwdIp = findPreference("ip_preference");
        mPortfwdIp.setOnPreferenceClickListener(mClicked);
        
        mPortfwdPort = findPreference("port_preference");
        mPortfwdPort.setOnPreferenceClickListener(mClicked);
        
		// Must be built before any ResultMessage call, which the switch listener can trigger.
		builder = new AlertDialog.Builder(this);
	   
		GetPortFwdText();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		
        // Item id 2 is the one onOptionsItemSelected maps to resetData.
        mMenuReset= menu.add(Menu.NONE, 2, Menu.NONE, R.string.tethering_reset);
		mMenuReset.setEnabled(true);

        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case 2: 
			{
				resetData();
				break; 
			}
        }
        // Reports every item as handled, not only the reset item.
        return true;
    }
	
	/**
	 * Both files are reread on every call. A missing file or an empty first line comes back as "",
	 * which shows "not set".
	 */
	private void GetPortFwdText()
	{
		String ip = GetPortFwdIp();
		String port = GetPortFwdPort();
		
		if (!ip.isEmpty()) {
			mPortfwdIp.setSummary(ip);
		} else  {	
			mPortfwdIp.setSummary("not set ");
		}
		
		if (!port.isEmpty()) {
			mPortfwdPort.setSummary(port);
		} else  {	
			mPortfwdPort.setSummary("not set");
		}
	}
	
	/**
	 * Shared by the IP and port entries. Each dialog is pre-filled with the value now in the file.
	 * Invalid input only shows a toast and writes nothing, but the dialog still closes.
	 */
	private Preference.OnPreferenceClickListener mClicked = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.equals(mPortfwdIp)) {
               AlertDialog.Builder alert = new AlertDialog.Builder(TetheringSettings.this);
               final EditText input = new EditText(TetheringSettings.this);
               alert.setTitle("Port Forwarding");
               alert.setMessage("Insert IP.");
               alert.setView(input);
               input.setText(GetPortFwdIp());
               alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
				  public void onClick(DialogInterface dialog, int whichButton) {
                     String value = input.getText().toString().trim();
					 Pattern ippattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
					 Matcher ipmatcher = ippattern.matcher(value);
					 if(!ipmatcher.matches())
					 {
					    Toast.makeText(TetheringSettings.this,"This is not IPv4 Address", Toast.LENGTH_SHORT).show();
					 }  
					 else
					 {
						SetPortFwdIp(value);
						GetPortFwdText();
					 }	
                  }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
				  public void onClick(DialogInterface dialog, int whichButton) {
                     // Canceled.
                  }
                });
                alert.show();
            }	
            if (preference.equals(mPortfwdPort)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(TetheringSettings.this);
                final EditText input = new EditText(TetheringSettings.this);
                alert.setTitle("Port Forwarding");
                alert.setMessage("Insert Port.");
                alert.setView(input);
                input.setText(GetPortFwdPort());
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   @Override
				   public void onClick(DialogInterface dialog, int whichButton) {
                      String value = input.getText().toString().trim();
					  Pattern portpattern = Pattern.compile("^[0-9]{1,5}$");
					  Matcher portmatcher = portpattern.matcher(value);
					  // The regex allows at most five digits with no sign, so parseInt cannot
					  // overflow and the < 0 test never fires. Only values above 65535, such as
					  // "70000", are rejected by range. "00080" passes and is stored as typed.
					  if(!portmatcher.matches() || Integer.parseInt(value) < 0 || Integer.parseInt(value) > 65535)
					  {
						Toast.makeText(TetheringSettings.this,"This is not port", Toast.LENGTH_SHORT).show();
					  }  
					  else
					  {
						SetPortFwdPort(value);
						GetPortFwdText();
					  }
                   }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   @Override
				   public void onClick(DialogInterface dialog, int whichButton) {
                      // Canceled.
                   }
                });
                alert.show();
            }
            return true;
        }
    };
	
	/**
	 * Returns only the first line of the file. Any open or read error is logged and gives "".
	 */
	private String GetPortFwdIp()
	{
		FileInputStream fis = null;
		BufferedReader bufferReader = null;
		String ip = "";
		try
		{
			try
			{
				fis = new FileInputStream("/data/log/portfwd_ip"); 
				bufferReader = new BufferedReader(new InputStreamReader(fis));
				ip = bufferReader.readLine();
			}
			catch (Exception ex)
			{
				Log.secE("TetheringAutomation", "GetPortFwdText ip no file:" + ex.toString());
			}
		}
		finally
		{
			if(bufferReader != null)
			{
				try
				{
					bufferReader.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		
			if(fis != null)
			{
				try
				{
					fis.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}				
			}
		}
		// readLine returns null for an empty file, so this keeps callers' isEmpty checks from
		// failing.
		if(ip == null)
			ip = "";
		
		return ip;
	}
	
	/**
	 * Same as GetPortFwdIp, but for the port file.
	 */
	private String GetPortFwdPort()
	{
		FileInputStream fis = null;
		BufferedReader bufferReader = null;
		String port = "";
		try
		{
			try
			{
				fis = new FileInputStream("/data/log/portfwd_port"); 
				bufferReader = new BufferedReader(new InputStreamReader(fis));
				port = bufferReader.readLine(); 
			}
			catch (Exception ex)
			{
				Log.secE("TetheringAutomation", "GetPortFwdText port no file:" + ex.toString());		
			}
		}
		finally
		{
			if(bufferReader != null)
			{
				try
				{
					bufferReader.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		
			if(fis != null)
			{
				try
				{
					fis.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}				
			}
		}
		if(port == null)
			port = "";
		
		return port;
	}
	
	/**
	 * FileWriter replaces the file's contents with ip and adds no newline. Errors are only logged,
	 * so the summary refresh that follows shows whatever the file actually holds.
	 */
	private void SetPortFwdIp(String ip)
	{
		FileWriter fw = null;
		try {
			try {
				fw = new FileWriter("/data/log/portfwd_ip");
				fw.write (ip);
			} catch (Exception e) {
				Log.secE("TetheringAutomation", "SetPortFwdIp exception :" + e.toString());
			}
		} finally{
			if(fw != null) {
				try {
					fw.close();
				}catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
	}
	
	private void SetPortFwdPort(String port)
	{
		FileWriter fw = null;
		try {
			try {
				fw = new FileWriter("/data/log/portfwd_port");
				fw.write (port);
			} catch (Exception e) {
				Log.secE("TetheringAutomation", "SetPortFwdPort exception :" + e.toString());
			}
		}
		finally{
			if(fw != null) {
				try {
					fw.close();
				}catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
	}
	
	/**
	 * Leaves both files in place but empty, so both summaries fall back to "not set".
	 */
	private void resetData()
	{
		SetPortFwdIp("");
		SetPortFwdPort("");
		GetPortFwdText();
	}
	// Home and back keys close the screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and back both finish the activity, but the key is still passed to the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			{
				finish();
			} break;
		
			case KeyEvent.KEYCODE_BACK:
			{
				finish();
			} break;		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void ResultMessage(String message)
	{
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("Result");
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Set from the OTP dialog's OK handler. It reflects the last check only.
	 */
	private boolean bOtpAuth;
	/**
	 * Returns whether the switch may change. true means the mode was written, false means it was
	 * refused or deferred to the dialog.
	 */
	private boolean tetherAlwaysOn(boolean bStart)
	{
	if(bStart)
	{
		String buildtype = SystemProperties.get("ro.build.type");
		
		// With the CSC OTP feature enabled, an earlier successful OTP stored in preferences, or an
		// eng build, enables the mode directly. Otherwise the OTP dialog is shown.
		if (CscFeature.getInstance().getEnableStatus("CscFeature_RIL_EnableTetheringOtp", false)) {
			final SharedPreferences settings  = this.getSharedPreferences("TETHEROTP",MODE_PRIVATE); 	
			boolean auth = settings.getBoolean("ril.OTPAuth", false);
			
			if (auth || buildtype.compareToIgnoreCase("eng") == 0) {
				Log.secE("TetheringAutomation", "TETHER OTP in eng ");
				runTetheringAlwaysOn();
			}
			else
			{
				Log.secE("TetheringAutomation", "TETHER OTP in user ");
				AlertDialog.Builder alertOTP = new AlertDialog.Builder(TetheringSettings.this);
				final EditText inputOTP = new EditText(TetheringSettings.this);
				alertOTP.setTitle("OTP Authentication");
				// Builds a five-character base-36 key from the bits of a random double. The user
				// must answer with the code CheckOTP expects for this key within its time window.
				final String otpKey = Long.toString(Double.doubleToLongBits(Math.random()), Character.MAX_RADIX).substring(0, 5);
				alertOTP.setMessage("Key : "+otpKey);
				alertOTP.setView(inputOTP);
				
				alertOTP.setPositiveButton("OK ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = inputOTP.getText().toString().trim();
						OTPSecurity otp = new OTPSecurity();
						
						// Success only stores the flag and reports it. It does not enable the
						// mode, so the user has to toggle the switch again, and the stored flag
						// then skips the dialog.
						bOtpAuth = otp.CheckOTP(value,otpKey);
						if(bOtpAuth)
						{
							SharedPreferences.Editor setAuth = settings.edit();
							setAuth.putBoolean("ril.OTPAuth", true);
							setAuth.commit();
							ResultMessage("OTP Authentication enabled!");
						}
						else
							ResultMessage("OTP Authentication Failed!");
					}
				});						
				alertOTP.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});						
				alertOTP.show();
				Log.secE("TetheringAutomation", "alertOTP show ");
				
				// Keeps the switch unchanged while the dialog decides.
				return false;
			}
		} else {
			String simInfo = "";
			boolean limitedSIM = false;
			simInfo=SystemProperties.get("gsm.sim.state");
			if(!"ABSENT".equals(simInfo)) {
				simInfo=SystemProperties.get("gsm.sim.operator.numeric");
				// The operator code is compared only when it has at least five characters, using
				// its first five, so a shorter code leaves limitedSIM false.
				if(simInfo!=null && simInfo.length() >= 5) {
					simInfo=simInfo.substring(0, 5);
					limitedSIM = "00101".equals(simInfo);
				}
			}

			// Any one of these allows the mode: the "00101" operator prefix, an eng build, or
			// sales code CTC, CHM or CHC.
			if (limitedSIM ||
				buildtype.compareToIgnoreCase("eng") == 0 ||
				"CTC".equals(SystemProperties.get("ro.csc.sales_code")) ||
				"CHM".equals(SystemProperties.get("ro.csc.sales_code")) ||
			 	"CHC".equals(SystemProperties.get("ro.csc.sales_code"))) {
				runTetheringAlwaysOn();
			} else {
					ResultMessage("Invalid SIM or NOT engineer mode. Don't start tethering always mode");
					return false;					
			}
		}
	}
	else
	{
		Log.secE("TetheringAutomation", "tethering always mode off");
		// Turning off has no checks and always lets the switch change.
		Settings.System.putString(getContentResolver(), "TETHER_ALWAYS_ON_MODE", "disabled");
		ResultMessage("tethering always mode  off! Please restart the phone");
	}
	return true;
}

	private void runTetheringAlwaysOn() {
		// On the APQ8084 board, persist.data.mode is cleared before the mode is enabled.
		String strPlatform = SystemProperties.get("ro.board.platform", "None");
		if ("APQ8084".equalsIgnoreCase(strPlatform))
		{
			Log.secE("TetheringAutomation", "APQ8084 : persist.data.mode is null");
			SystemProperties.set("persist.data.mode", "");
		}
		Log.secE("TetheringAutomation", "tethering always mode on");
		Settings.System.putString(getContentResolver(), "TETHER_ALWAYS_ON_MODE", "enabled");
		ResultMessage("tethering always mode on! Please restart the phone");
	}
}
