/*
 * Checks the vox-to-Lua screen. A model built by TestKit.vox from model() and PALETTE is loaded
 * through the chooser and summarised. It is then turned into a script saved as luaVoxel plus 14
 * digits in .txt, whose run must place the expected blocks. Shared helpers write files under
 * Main.SDpath, open the screen and pick a file, and fill the three advanced fields. Blocks compare
 * as data × 1000 + id.
 */
package hex.bit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoxelTest {
    // white, red and blue wool in zsi_*: 35, 14035, 11035
    static final int[] PALETTE = {0xF2F2F2, 0xB0302A, 0x243090};
    /**
     * Indexed by palette index, with index 0 standing for an empty cell and mapping to 0. A value
     * of 14035 is id 35 with data 14.
     */
    static final int[] WOOL = {0, 35, 14035, 11035};

    /** 5 x 3 x 3 voxels: layer 0 full, layer 1 a pattern of the three colours, layer 2 one voxel. */
    static int[][] model() {
        // 15 voxels fill the 5 × 3 floor, 8 form the pattern and 1 sits on top, 24 in all, which
        // matches the count the screen reports.
        int[][] v = new int[15 + 8 + 1][];
        int n = 0;
        for (int x = 0; x < 5; x++) for (int y = 0; y < 3; y++) v[n++] = new int[] {x, y, 0, 1};
        // For i from 0 to 7 this gives x 0,2,4,1,3,0,2,4 and y 0,1,2,0,1,2,0,1: eight distinct
        // cells, with colours cycling 1, 2, 3.
        for (int i = 0; i < 8; i++) v[n++] = new int[] {(i * 2) % 5, i % 3, 1, 1 + i % 3};
        v[n] = new int[] {4, 2, 2, 2};
        return v;
    }

    static String write(String name, byte[] data) throws Exception {
        File f = new File(Main.SDpath, name);
        // Parent folders are created first, so a nested name can be written.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f.getPath();
    }

    private static String shown(int id, VoxelActivity v) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static VoxelActivity loaded(String path) {
        VoxelActivity v = TestKit.open(R.id.lnl2, VoxelActivity.class);
        v.findViewById(R.id.txtpath).performClick();
        TestKit.pick(v, path);
        // The 100 ms idle lets the picked file load before the screen is checked.
        TestKit.idle(100);
        return v;
    }

    private static void fields(VoxelActivity v, String... values) {
        int[] ids = {R.id.edt1, R.id.edt2, R.id.edt3};
        for (int i = 0; i < 3; i++) ((EditText) v.findViewById(ids[i])).setText(values[i]);
    }

    @Test
    public void modelBecomesAScriptThatBuildsItsLayers() throws Exception {
        int[][] model = model();
        VoxelActivity v = loaded(write("vox/m.vox", TestKit.vox(5, 3, 3, model, PALETTE)));
        assertEquals(Main.rawToString(v, R.raw.msg_voxel), shown(R.id.txtmsg, v));
        assertEquals("点击生成", shown(R.id.txt, v));
        assertTrue(shown(R.id.txtpath, v).endsWith("m.vox\n体素尺寸:5×3×3  方块总数:24"));
        v.findViewById(R.id.txtsenior).performClick();
        assertEquals(android.view.View.VISIBLE, v.findViewById(R.id.edt2).getVisibility());
        // The first field is the area size. With 1 and 5 in the others, the expected blocks below
        // cover only layers 1 and 2 of the 3.
        fields(v, "2", "1", "5");
        v.findViewById(R.id.txtgo).performClick();
        // Go is disabled while the script is built and enabled again when it is done.
        assertFalse(v.findViewById(R.id.txtgo).isEnabled());
        TestKit.idle(100);
        assertTrue(shown(R.id.txt, v).startsWith("生成完毕"));
        assertTrue(v.findViewById(R.id.txtgo).isEnabled());
        String script = Main.FiletoString(new File(VoxelActivity.savepath));
        assertTrue(VoxelActivity.savepath.matches(".*/luaVoxel\\d{14}\\.txt"));
        assertEquals(VoxelActivity.sall, script);

        Map<String, Integer> want = new HashMap<>();
        // Every cell of layers 1 and 2 is expected, as air unless a voxel is there. Model (x, y,
        // z) lands at (4 - x, z, 2 - y), so the top voxel (4, 2, 2) goes to (0, 2, 0).
        for (int x = 0; x < 5; x++) for (int y = 0; y < 3; y++) for (int z = 1; z < 3; z++) want.put((4 - x) + "," + z + "," + (2 - y), 0);
        for (int[] m : model) if (m[2] >= 1) want.put((4 - m[0]) + "," + m[2] + "," + (2 - m[1]), WOOL[m[3]]);
        List<int[]> placed = TestKit.run(script);
        // Air is placed too, so the count is all 30 cells.
        assertEquals(want.size(), placed.size());
        for (int[] b : placed) assertEquals(want.get(b[0] + "," + b[1] + "," + b[2]), (Integer) (b[4] * 1000 + b[3]));
    }

    @Test
    public void generateRefusesWithoutModelOrWithBadFieldsAndNonVoxFilesAreRejected() throws Exception {
        VoxelActivity v = loaded(write("vox/not.vox", "hello, not a model".getBytes()));
        assertEquals("文件读取失败，请选择vox文件", shown(R.id.txt, v));
        v.findViewById(R.id.txtgo).performClick();
        assertEquals("生成", shown(R.id.txtgo, v));

        v = loaded(write("vox/m.vox", TestKit.vox(2, 2, 1, new int[][] {{0, 0, 0, 1}}, PALETTE)));
        // A non-integer field and an area size of 0 each give their own message and leave savepath
        // null, so no script is written.
        for (String[] bad : new String[][] {{"x", "0", "256"}, {"0", "0", "256"}}) {
            fields(v, bad);
            v.findViewById(R.id.txtgo).performClick();
            assertEquals(bad[0].equals("x") ? "请在高级设置中填写整数" : "区域大小不可小于1", shown(R.id.txt, v));
            assertEquals(null, VoxelActivity.savepath);
        }

        // Generate again on the same model, with another area size, builds the same blocks.
        List<List<String>> runs = new ArrayList<>();
        // Area sizes 2 and 1 must place the same blocks, and each script is deleted after its
        // blocks are read.
        for (String area : new String[] {"2", "1"}) {
            fields(v, area, "0", "256");
            v.findViewById(R.id.txtgo).performClick();
            TestKit.idle(100);
            File script = new File(VoxelActivity.savepath);
            List<String> blocks = new ArrayList<>();
            for (int[] b : TestKit.run(Main.FiletoString(script))) blocks.add(b[0] + "," + b[1] + "," + b[2] + ":" + (b[4] * 1000 + b[3]));
            blocks.sort(null);
            runs.add(blocks);
            assertTrue(script.delete());
        }
        // The single white voxel of the 2 × 2 × 1 model, at (0, 0, 0), lands at (1, 0, 1) as 35,
        // and the other three cells of the layer are placed as air.
        assertEquals(Arrays.asList("0,0,0:0", "0,0,1:0", "1,0,0:0", "1,0,1:35"), runs.get(0));
        assertEquals(runs.get(0), runs.get(1));
    }
}
