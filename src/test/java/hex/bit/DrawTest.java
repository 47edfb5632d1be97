package hex.bit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    // a 3 x 2 picture: red, clear, blue / white, grey, red; and the blocks of lt_* each should become
    static final int[] PIXELS = {0xFFB0302A, 0x00000000, 0xFF243090, 0xFFF2F2F2, 0xFF7D7D7D, 0xFFB0302A};
    static final int[] BLOCKS = {14035, 0, 11035, 35, 1, 14035};

    static String png(String name, int w, int h, int[] argb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return VoxelTest.write(name, out.toByteArray());
    }

    private static String shown(DrawActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static DrawActivity picked(String path) {
        DrawActivity d = TestKit.open(R.id.lnl1, DrawActivity.class);
        d.findViewById(R.id.drawImageView1).performClick();
        TestKit.pick(d, path);
        return d;
    }

    private static void fields(DrawActivity d, String... values) {
        int[] ids = {R.id.drawEditText1, R.id.drawEditText2, R.id.drawEditText3, R.id.drawEditText4, R.id.drawEditText5, R.id.drawEditText6};
        for (int i = 0; i < values.length; i++) ((EditText) d.findViewById(ids[i])).setText(values[i]);
    }

    private static List<int[]> generate(DrawActivity d) throws Exception {
        d.findViewById(R.id.drawTextView8).performClick();
        TestKit.idle(10);
        assertTrue(shown(d, R.id.drawTextView1).startsWith("已生成，保存至"));
        String path = shown(d, R.id.drawTextView1).substring(7);
        assertTrue(path.matches(".*/luaDraw\\d{14}\\.txt"));
        return TestKit.run(Main.FiletoString(new File(path)));
    }

    /** Each placed block must stand where the facing puts pixel (i, j), from the player plus the offset. */
    private static void check(List<int[]> placed, int[] blocks, int[] off, boolean flat) {
        assertEquals(6, placed.size());
        for (int n = 0; n < 6; n++) {
            int i = n % 3, j = n / 3;
            int[] b = placed.get(n);
            int[] want = flat ? new int[] {off[0] - j, off[1], off[2] + i} : new int[] {off[0] + i, off[1] + 1 - j, off[2]};
            assertEquals("pixel " + n, want[0] + "," + want[1] + "," + want[2] + "," + blocks[n], b[0] + "," + b[1] + "," + b[2] + "," + (b[4] * 1000 + b[3]));
        }
    }

    @Test
    public void pictureBecomesScriptsForAFlatAndAnUprightFacing() throws Exception {
        String path = png("pics/p.png", 3, 2, PIXELS);
        DrawActivity d = picked(path);
        assertEquals(Main.rawToString(d, R.raw.msg_draw), shown(d, R.id.drawTextView10));
        assertEquals(path + "\n方块尺寸：3 × 2", shown(d, R.id.drawTextView2));
        assertEquals("缩放比例：100%", shown(d, R.id.drawTextView3));
        assertTrue(!d.findViewById(R.id.drawTextView11).isEnabled());

        d.findViewById(R.id.drawTextView5).performClick();
        assertTrue(d.findViewById(R.id.drawTextView11).isEnabled() && !d.findViewById(R.id.drawTextView5).isEnabled());
        d.findViewById(R.id.drawTextView19).performClick();
        fields(d, "1", "2", "3");
        check(generate(d), BLOCKS, new int[] {1, 2, 3}, true);

        d.findViewById(R.id.drawTextView11).performClick();
        fields(d, "0", "0", "0", "242", "242", "242");
        int[] blank = BLOCKS.clone();
        blank[3] = 0;
        check(generate(d), blank, new int[] {0, 0, 0}, false);

        ((SeekBar) d.findViewById(R.id.drawSeekBar1)).setProgress(199);
        assertEquals(path + "\n方块尺寸：6 × 4", shown(d, R.id.drawTextView2));
    }

    @Test
    public void generateRefusesNoPictureNonPictureAndPast512() throws Exception {
        File txt = new File(Main.SDpath, "pics/n.txt");
        txt.getParentFile().mkdirs();
        Main.saveStringinFile("not a picture", txt.getPath());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from a file that is no picture
        DrawActivity d = picked(txt.getPath());
        assertEquals("图片读取失败，请选择图片文件", shown(d, R.id.drawTextView1));
        assertEquals(txt.getPath(), shown(d, R.id.drawTextView2));
        d.findViewById(R.id.drawTextView8).performClick();
        assertEquals("生成", shown(d, R.id.drawTextView8));

        d.findViewById(R.id.drawImageView1).performClick();
        TestKit.pick(d, png("pics/wide.png", 513, 1, new int[513]));
        assertEquals("选择图片，生成像素画", shown(d, R.id.drawTextView1));
        d.findViewById(R.id.drawTextView8).performClick();
        assertEquals("图片宽高不可超过512，请调整后重试", shown(d, R.id.drawTextView1));
        assertEquals("生成", shown(d, R.id.drawTextView8));
    }
}
