/*
 * Resolves the launcher activity through the package manager and takes the next started activity
 * as the handover after 600 ms. It then builds the second screen from that same intent and prints
 * the visible text of both. Nothing is asserted, so a missing launcher or handover shows up as an
 * exception.
 */
package hex.bit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host: the launcher activity named by the packed manifest, followed into
 * the menu, printing what each screen shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Every data source given to a media player reports a 600000 ms length, so the shadow
        // player has info for any of them.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("hex.bit");
        // The first resolved activity is used.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        System.out.println("launcher: " + ri.activityInfo.name);
        Activity start = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        show(start);
        // The 600 ms on the main looper lets the start screen's delayed handover run.
        TestKit.idle(600);
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("after 600 ms: " + next.getComponent().getClassName() + (start.isFinishing() ? ", start screen finished" : ""));
        Activity menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TestKit.idle(200);
        show(menu);
    }

    private static void show(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
