// Stand-in for the IDE's debug bridge (the IDE is a host program that is not part of this app).
// The screens call onContext first thing; here it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String ideId) {
	}
}
