package hex.bit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared steps: the menu as the start screen opens it, a screen opened from it, Lua runs, .vox files. */
class TestKit {
    /** The menu as the start screen opens it, storage granted unless asked not to. */
    static MenuActivity menu() {
        return menu(true);
    }

    static MenuActivity menu(boolean granted) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    static <T extends Activity> T open(int button, Class<T> cls) {
        MenuActivity m = menu();
        m.findViewById(button).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle(300);
        return a;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the screen's file chooser request (code 1) with the path. */
    static void pick(Activity a, String path) {
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), req.getComponent().getClassName());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("path", path));
    }

    /** Runs a generated script after stubs/game.lua; each placed block as {x, y, z, id, data}. */
    static List<int[]> run(String script) throws Exception {
        Globals g = JsePlatform.standardGlobals();
        g.load(new FileReader("stubs/game.lua"), "game").call();
        g.load(script, "script").call();
        LuaTable t = (LuaTable) g.get("placed");
        List<int[]> out = new ArrayList<>();
        for (int i = 1; i <= t.length(); i++) {
            int[] b = new int[5];
            for (int k = 0; k < 5; k++) b[k] = t.get(i).get(k + 1).toint();
            out.add(b);
        }
        return out;
    }

    /** A .vox file: voxels as {x, y, z, colour index}, palette as RGB for indices 1, 2, ... */
    static byte[] vox(int sx, int sy, int sz, int[][] voxels, int[] palette) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteBuffer b = ByteBuffer.allocate(64 + 4 * voxels.length + 1024).order(ByteOrder.LITTLE_ENDIAN);
        b.put("VOX ".getBytes()).putInt(150).put("MAIN".getBytes()).putInt(0).putInt(40 + 4 * voxels.length + 1036);
        b.put("SIZE".getBytes()).putInt(12).putInt(0).putInt(sx).putInt(sy).putInt(sz);
        b.put("XYZI".getBytes()).putInt(4 + 4 * voxels.length).putInt(0).putInt(voxels.length);
        for (int[] v : voxels) b.put((byte) v[0]).put((byte) v[1]).put((byte) v[2]).put((byte) v[3]);
        o.write(b.array(), 0, b.position());
        ByteBuffer p = ByteBuffer.allocate(1036).order(ByteOrder.LITTLE_ENDIAN);
        p.put("RGBA".getBytes()).putInt(1024).putInt(0);
        for (int i = 0; i < 256; i++) {
            int c = i < palette.length ? palette[i] : 0;
            p.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) 255);
        }
        o.write(p.array(), 0, 1036);
        return o.toByteArray();
    }
}
