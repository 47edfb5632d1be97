package hex.bit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startShowsVersionThenOpensMenu() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) start.findViewById(R.id.mainTextView2)).getText().toString().startsWith("点击进入[1.0]"));
        TestKit.idle(500);
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        TestKit.idle(100);
        assertEquals(MenuActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void menuShowsVersionTextAndMusicChoiceThatLasts() {
        MenuActivity m = TestKit.menu();
        TextView ver = m.findViewById(R.id.txt), bgm = m.findViewById(R.id.txtbgm);
        assertEquals("[v1.0]", ver.getText().toString());
        TestKit.idle(100);
        assertEquals("( ´･ω･) ( ´･ω･) · ( ´･ω･) [v1.0]", ver.getText().toString());
        TestKit.idle(70);
        assertEquals("(  ´･ω) (  ´･ω) · (  ´･ω) [v1.0]", ver.getText().toString());
        assertEquals(Main.rawToString(m, R.raw.msg), ((TextView) m.findViewById(R.id.txtmsg)).getText().toString());
        assertEquals("给我闭嘴", bgm.getText().toString());
        bgm.performClick();
        assertEquals("打开音乐", bgm.getText().toString());
        MenuActivity again = TestKit.menu();
        assertEquals("打开音乐", ((TextView) again.findViewById(R.id.txtbgm)).getText().toString());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MenuActivity m = TestKit.menu();
        int[] buttons = {R.id.lnl1, R.id.lnl2, R.id.lnl4, R.id.lnl5};
        Class<?>[] screens = {DrawActivity.class, VoxelActivity.class, VoxdcActivity.class, StrActivity.class};
        for (int i = 0; i < 4; i++) {
            m.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        m.findViewById(R.id.lnl3).performClick();
        assertEquals(null, shadowOf(m).getNextStartedActivity());
        assertEquals("想屁吃呢", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuReleasesEachReplacedTrackAndStopsTickingOnceDestroyed() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
        c.get().findViewById(R.id.lnl5).performClick();
        assertTrue(players.size() > 1 && players.get(players.size() - 1).isPlaying());
        for (MediaPlayer p : players.subList(0, players.size() - 1)) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        TextView ver = c.get().findViewById(R.id.txt);
        TestKit.idle(100);
        c.pause().stop().destroy();
        String last = ver.getText().toString();
        TestKit.idle(70);
        assertEquals(last, ver.getText().toString());
    }

    @Test
    public void menuAsksForStorageAndSendsADenialToSettings() {
        MenuActivity m = TestKit.menu(false);
        assertEquals(100, shadowOf(m).getLastRequestedPermission().requestCode);
        m.onRequestPermissionsResult(100, new String[0], new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:hex.bit", settings.getDataString());

        shadowOf(m.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(null, shadowOf(TestKit.menu()).getLastRequestedPermission());
    }
}
