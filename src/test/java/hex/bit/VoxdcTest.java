/*
 * Checks the vox layer exporter screen. A .vox file is chosen through the file chooser, previewed,
 * and saved as one PNG per layer into a folder. Empty, missing and non-vox paths are refused, with
 * both buttons left usable. picked opens the screen from the menu and answers its chooser request
 * with the given path.
 */
package hex.bit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoxdcTest {
    private static String shown(VoxdcActivity v) {
        return ((TextView) v.findViewById(R.id.txt)).getText().toString();
    }

    private static VoxdcActivity picked(String path) {
        VoxdcActivity v = TestKit.open(R.id.lnl4, VoxdcActivity.class);
        v.findViewById(R.id.txt11).performClick();
        TestKit.pick(v, path);
        return v;
    }

    @Test
    public void modelIsPreviewedAndSavedAsOnePngALayer() throws Exception {
        String path = VoxelTest.write("voxdc/m.vox", TestKit.vox(5, 3, 3, VoxelTest.model(), VoxelTest.PALETTE));
        VoxdcActivity v = picked(path);
        assertEquals(path, ((EditText) v.findViewById(R.id.edt)).getText().toString());
        v.findViewById(R.id.txt1).performClick();
        TestKit.idle(50);
        assertEquals("完毕", shown(v));
        assertTrue(((ImageView) v.findViewById(R.id.img)).getDrawable() != null);

        v.findViewById(R.id.txt2).performClick();
        // Saving disables the save button, and while it runs back is consumed without finishing
        // the screen.
        assertFalse(v.findViewById(R.id.txt2).isEnabled());
        assertTrue(v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(v.isFinishing());
        TestKit.idle(50);
        // The folder is the model path with v appended, and the message's second line names it.
        assertTrue(shown(v).startsWith("完毕，已保存至文件夹\n" + path + "v"));
        File dir = new File(shown(v).substring(shown(v).indexOf('\n') + 1));
        String[] layers = dir.list();
        Arrays.sort(layers);
        // The model is 3 voxels high, so there are three layers, numbered from 001.
        assertArrayEquals(new String[] {"001.png", "002.png", "003.png"}, layers);
        BufferedImage layer = ImageIO.read(new File(dir, "002.png"));
        // canvas 1800 plus 400 x 300 for the labels and the legend
        assertEquals(2200, layer.getWidth());
        assertEquals(2100, layer.getHeight());
        // The save button comes back once the work is done.
        assertTrue(v.findViewById(R.id.txt2).isEnabled());
    }

    @Test
    public void emptyMissingAndNonVoxPathsAreRefused() throws Exception {
        String text = VoxelTest.write("voxdc/n.vox", "VX but no model".getBytes());
        // An empty path, a missing file and a file with no model all give the same read-failure
        // message.
        for (String path : new String[] {"", text + ".missing", text}) {
            VoxdcActivity v = picked(path);
            v.findViewById(R.id.txt2).performClick();
            TestKit.idle(50);
            assertEquals("文件读取失败，请选择vox文件", shown(v));
            assertTrue(v.findViewById(R.id.txt1).isEnabled() && v.findViewById(R.id.txt2).isEnabled());
        }
    }
}
