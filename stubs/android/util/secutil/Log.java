// Stand-in for the device maker's framework class android.util.secutil.Log, which no registry serves:
// only the member that the app calls, handing on to Android's own log.
package android.util.secutil;

public final class Log {
	private Log() {}

	public static int secE(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
