/*
 * Drives the text-to-script screen, which measures typed text at a chosen font size and scale,
 * reports an image size, and writes a Lua script placing one block per pixel. FontPaint gives
 * Paint font metrics proportional to the text size, so the reported heights are predictable. typed
 * opens the screen from the menu with text set. generate presses the button, waits, and reads the
 * first luaStr file from external storage. Scripts are checked by running them through TestKit.run
 * and inspecting the placed blocks.
 */
package hex.bit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StrTest.FontPaint.class)
public class StrTest {
    /** The host's font heights: legacy graphics measure none, so these scale with the text size as a font's do. */
    @Implements(Paint.class)
    public static class FontPaint extends ShadowPaint {
        @RealObject Paint real;

        @Implementation
        protected float getFontMetrics(Paint.FontMetrics m) {
            float s = real.getTextSize();
            m.top = -s;
            m.ascent = -0.9f * s;
            m.descent = 0.2f * s;
            m.bottom = 0.25f * s;
            return 1.25f * s;
        }
    }

    private static String shown(StrActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static StrActivity typed(String text) {
        StrActivity s = TestKit.open(R.id.lnl5, StrActivity.class);
        ((EditText) s.findViewById(R.id.edt)).setText(text);
        return s;
    }

    private static File[] scripts(StrActivity s) {
        // listFiles returns null when the folder can't be listed, and that becomes an empty array.
        File[] f = s.getExternalFilesDir("").listFiles((d, n) -> n.startsWith("luaStr"));
        return f == null ? new File[0] : f;
    }

    private static String generate(StrActivity s) {
        s.findViewById(R.id.txtgo).performClick();
        // The label switches to the busy text at once, and generation finishes within the 10 ms
        // idle.
        assertEquals("正在生成…", shown(s, R.id.txtgo));
        TestKit.idle(10);
        assertEquals("已生成，点击复制", shown(s, R.id.txt));
        return Main.FiletoString(scripts(s)[0]);
    }

    @Test
    public void textBecomesAScriptThatPlacesEveryPixel() throws Exception {
        StrActivity s = typed("Hi");
        assertTrue(shown(s, R.id.txtmsg).endsWith("字体大小：20px  缩放比例：100%\n图片尺寸：2 × 25"));
        ((SeekBar) s.findViewById(R.id.skb)).setProgress(39);
        ((SeekBar) s.findViewById(R.id.skb2)).setProgress(49);
        assertTrue(shown(s, R.id.txtmsg).endsWith("字体大小：40px  缩放比例：50%\n图片尺寸：1 × 25"));
        File fonts = new File(Main.SDpath, "fonts");
        fonts.mkdirs();
        for (String n : new String[] {"a.ttf", "b.TTF", "readme.txt"}) new File(fonts, n).createNewFile();
        // Picking one font lists the fonts in its folder. b.TTF at row 1 shows the extension match
        // ignores case, and clicking it switches the font.
        s.findViewById(R.id.img).performClick();
        TestKit.pick(s, fonts + "/a.ttf");
        assertTrue(shown(s, R.id.txtmsg).startsWith(fonts + "/a.ttf\n"));
        ListView list = s.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("  \uD83D\uDCAEb.TTF", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 0);
        assertTrue(shown(s, R.id.txtmsg).startsWith(fonts + "/b.TTF\n"));

        String script = generate(s);
        // Table B maps each pixel character to an id and data pair, here + to 1, 0 and _ to 0, 0,
        // followed by the 1 by 25 size.
        assertTrue(script.startsWith("local A=\"") && script.contains("local B={[\"+\"]={1,0},[\"_\"]={0,0}}\nlocal w,h=1,25\n"));
        List<int[]> placed = TestKit.run(script);
        // There is one block per pixel of the 1 by 25 image, each with id 1 or 0 and data 0.
        assertEquals(25, placed.size());
        Set<String> at = new HashSet<>();
        for (int[] b : placed) {
            assertTrue(b[3] == 1 || b[3] == 0);
            assertEquals(0, b[4]);
            at.add(b[0] + "," + b[1] + "," + b[2]);
        }
        // Every height from 0 to 24 in the column at x 0, z 0 is filled.
        for (int j = 0; j < 25; j++) assertTrue(at.contains("0," + (24 - j) + ",0"));

        s.findViewById(R.id.txtcopy).performClick();
        assertEquals(script, ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        s.findViewById(R.id.txtshow).performClick();
        assertEquals(script, shown(s, R.id.txtlua));
        // Back hides the script panel that show opened.
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, s.findViewById(R.id.lnl).getVisibility());
        s.findViewById(R.id.txtsend).performClick();
        // Send wraps the share in a system chooser.
        assertEquals("android.intent.action.CHOOSER", shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void generateRefusesNoTextAndPast512() {
        StrActivity s = typed("");
        s.findViewById(R.id.txtgo).performClick();
        // Empty text leaves the label unchanged, so generation never starts.
        assertEquals("生成", shown(s, R.id.txtgo));
        ((EditText) s.findViewById(R.id.edt)).setText("a\nb\nc");
        ((SeekBar) s.findViewById(R.id.skb)).setProgress(199);
        // At progress 199 the font is 200 px. Three lines at 1.25 × 200 = 250 each give 750, which
        // is over the 512 limit.
        assertTrue(shown(s, R.id.txtmsg).endsWith("图片尺寸：1 × 750"));
        s.findViewById(R.id.txtgo).performClick();
        assertEquals("图片宽高不可超过512，请调整后重试", shown(s, R.id.txt));
        TestKit.idle(10);
        // The refusal writes no script.
        assertEquals(0, scripts(s).length);
    }

    @Test
    public void colourModeMapsThePickedColourThroughThePalette() {
        StrActivity s = typed("A");
        s.findViewById(R.id.txt1).performClick();
        assertEquals("颜色", shown(s, R.id.txt1));
        s.findViewById(R.id.txt2).performClick();
        // The dialog's three seek bars are set in view order to B0, 30 and 30, and then its
        // confirm button is found by its label and clicked.
        ColorChooser dialog = (ColorChooser) ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        int[] rgb = {0xB0, 0x30, 0x30};
        int bars = 0;
        for (View v : views) if (v instanceof SeekBar) ((SeekBar) v).setProgress(rgb[bars++]);
        for (View v : views) if (v instanceof TextView && "确认".contentEquals(((TextView) v).getText())) v.performClick();
        assertEquals("#ffb03030", shown(s, R.id.txt2));
        // The picked colour maps to the pair 35, 14, which VoxelTest encodes as 14035 for its red
        // 0xB0302A.
        assertTrue(generate(s).contains("local B={[\"+\"]={35,14},[\"_\"]={0,0}}"));
    }

    private static void collect(View v, List<View> out) {
        // Collects views depth first, each parent before its children.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
