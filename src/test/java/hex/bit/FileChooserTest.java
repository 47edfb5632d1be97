/*
 * Exercises the file chooser under Robolectric. A caller screen asks for a file and gets the
 * chosen path back. A name filter marks and reorders entries, and favourites persist in a star
 * file. The go-to box and up button keep to their limits. A few Main helpers split, join, search
 * and slice strings and bytes. The helpers make folders under Main.SDpath, start the chooser from
 * an intent and let its main looper settle, then find and click list rows by the end of their
 * text.
 */
package hex.bit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * mkdirs returns false for a folder that already exists, and that result is ignored, so a test
     * can ask for the same name again.
     */
    private static File dir(String name) {
        File d = new File(Main.SDpath, name);
        d.mkdirs();
        return d;
    }

    /**
     * setup() takes the activity through create, start and resume. The 250 ms idle then lets work
     * posted to the main looper, such as filling the list, run before anything is checked.
     */
    private static FileChooserActivity chooser(Intent i) {
        FileChooserActivity c = Robolectric.buildActivity(FileChooserActivity.class, i).setup().get();
        TestKit.idle(250);
        return c;
    }

    /**
     * Rows carry a marker prefix before the name, so the match is by suffix. The first matching
     * index wins, and a missing name fails the test rather than returning -1.
     */
    private static int row(FileChooserActivity c, String text) {
        ListView list = c.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i).toString().endsWith(text)) return i;
        throw new AssertionError(text + " not listed");
    }

    private static void click(FileChooserActivity c, String text) {
        ListView list = c.findViewById(R.id.list);
        // Only the position reaches the click listener here, so the view is null and the id 0.
        list.performItemClick(null, row(c, text), 0);
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aScreenGetsTheChosenFileBack() throws Exception {
        File d = dir("models");
        new File(d, "cube.vox").createNewFile();
        // The chooser is reached as a user would reach it: the menu opens the vox screen, and its
        // pick button starts the chooser for a result, whose request intent then builds the
        // chooser.
        VoxdcActivity voxdc = TestKit.open(R.id.lnl4, VoxdcActivity.class);
        voxdc.findViewById(R.id.txt11).performClick();
        Intent req = shadowOf(voxdc).getNextStartedActivityForResult().intent;
        FileChooserActivity c = chooser(req);
        // The header starts at the storage root, ending in a slash.
        assertEquals("\uD83D\uDCC2" + Main.SDpath + "/", shown(c, R.id.txt));
        click(c, "models");
        click(c, "cube.vox");
        // Picking a file rather than a folder reveals the confirm panel.
        assertEquals(View.VISIBLE, c.findViewById(R.id.lnl).getVisibility());
        c.findViewById(R.id.txt2).performClick();
        // Confirming sets RESULT_OK and finishes. The result intent is then delivered to the
        // caller through receiveResult, which fills its path box with the full file path.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        shadowOf(voxdc).receiveResult(req, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertEquals(d.getPath() + "/cube.vox", shown(voxdc, R.id.edt));
    }

    @Test
    public void filterMarksOthersOnceAndFoldersComeFirst() throws Exception {
        File d = dir("filter");
        new File(d, "a.vox").createNewFile();
        new File(d, "b.png").createNewFile();
        dir("filter/sub");
        // Starting from a file path opens the folder that holds it.
        FileChooserActivity c = chooser(new Intent().putExtra("path", d.getPath() + "/a.vox"));
        ListView list = c.findViewById(R.id.list);
        // Before filtering, the subfolder comes first with the plain two-space prefix.
        assertEquals("  \uD83D\uDCC1sub", list.getAdapter().getItem(0));
        ((EditText) c.findViewById(R.id.edt)).setText("vox");
        // After filtering by vox, the match comes first with its own marker. Each non-match, the
        // folder included, follows it with a single cross prefix.
        c.findViewById(R.id.txt9).performClick();
        assertEquals(" \uD83D\uDD2Ea.vox", list.getAdapter().getItem(0));
        assertEquals("\u274Cb.png", list.getAdapter().getItem(1));
        assertEquals("\u274Csub", list.getAdapter().getItem(2));
        click(c, "b.png");
        // A marked non-match can't be picked, so the confirm panel stays hidden.
        assertEquals(View.GONE, c.findViewById(R.id.lnl).getVisibility());
        c.findViewById(R.id.txt6).performClick();
        c.findViewById(R.id.txt10).performClick();
        assertFalse(shown(c, R.id.txt).contains("filter"));
    }

    @Test
    public void favouritesAreAddedOnceOpenedAndRemoved() throws Exception {
        File a = dir("favA"), b = dir("favB");
        new File(a, "x.txt").createNewFile();
        // Favourites live in star.txt in the app's external files folder.
        File star = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "star.txt");
        for (File d : new File[] {a, b}) {
            FileChooserActivity c = chooser(new Intent().putExtra("path", d.getPath()));
            // Pressing favourite twice must add the folder only once. The file contents checked
            // below confirm one entry per folder.
            c.findViewById(R.id.txt3).performClick();
            c.findViewById(R.id.txt3).performClick();
            assertEquals("已收藏当前目录", shown(c, R.id.txt7));
        }
        // Entries sit between separators, with one at each end, so folders A and B give separator
        // A separator B separator.
        assertEquals("//…//" + a + "//…//" + b + "//…//", Main.FiletoString(star));
        // An intent with no path still opens, and txt1 switches the list to the two favourites.
        FileChooserActivity c = chooser(new Intent());
        c.findViewById(R.id.txt1).performClick();
        ListView list = c.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Long-pressing a favourite removes it and rewrites the file at once.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertEquals("//…//" + a + "//…//", Main.FiletoString(star));
        // A plain click on a favourite opens that folder.
        list.performItemClick(null, 0, 0);
        assertEquals("\uD83D\uDCC2" + a + "/", shown(c, R.id.txt));
        c.findViewById(R.id.txt1).performClick();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Removing the last favourite deletes the file instead of leaving a lone separator.
        assertFalse(star.exists());
    }

    @Test
    public void goToRefusesMissingFileAndTrailingSlashAndUpStopsAtRoot() throws Exception {
        File d = dir("goto");
        new File(d, "f.txt").createNewFile();
        FileChooserActivity c = chooser(new Intent().putExtra("path", "/elsewhere"));
        String root = "\uD83D\uDCC2" + Main.SDpath + "/";
        EditText edt = c.findViewById(R.id.edt);
        // Go-to refuses a missing path, a file, and a folder written with a trailing slash, each
        // with the not-found message.
        for (String bad : new String[] {d + "/missing", d + "/f.txt", d + "/"}) {
            edt.setText(bad);
            c.findViewById(R.id.txt10).performClick();
            assertTrue(shown(c, R.id.txt).startsWith("文件不存在"));
        }
        File gone = dir("goto/gone");
        edt.setText(d.getPath());
        c.findViewById(R.id.txt10).performClick();
        // A folder that can't be listed (here removed since) opens empty.
        assertTrue(gone.delete());
        click(c, "gone");
        // The header still moves into the removed folder, and the list shows zero rows.
        assertEquals("\uD83D\uDCC2" + gone + "/", shown(c, R.id.txt));
        assertEquals(0, ((ListView) c.findViewById(R.id.list)).getAdapter().getCount());
        // From gone, up reaches goto, then the storage root, and the third press stays at the
        // root.
        for (int i = 0; i < 3; i++) c.findViewById(R.id.txt5).performClick();
        assertEquals(root, shown(c, R.id.txt));
        // Outside the storage root, up stops at a top-level folder.
        String top = "/" + Main.SDpath.split("/")[1];
        edt.setText(top);
        c.findViewById(R.id.txt10).performClick();
        // One up press from a top-level folder leaves the header unchanged instead of reaching /.
        c.findViewById(R.id.txt5).performClick();
        assertEquals("\uD83D\uDCC2" + top + "/", shown(c, R.id.txt));
    }

    @Test
    public void joinLinkOpensTheGroupOrSaysNoAppTakesIt() {
        MenuActivity m = TestKit.menu();
        // The join button starts an ACTION_VIEW link carrying the number.
        m.findViewById(R.id.txtqq).performClick();
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("100000000"));
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent. The
        // second press therefore takes the error path and reports the number in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        m.findViewById(R.id.txtqq).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("100000000"));
    }

    @Test
    public void markPiecesSearchAndCopyRules() {
        // getmarkStringx returns the pieces between separators, and getmarkString joins them back
        // with a separator at each end, restoring the input.
        String[] parts = Main.getmarkStringx("//…///sdcard/A//…///sdcard/B//…//", "//…//");
        assertArrayEquals(new String[] {"/sdcard/A", "/sdcard/B"}, parts);
        assertEquals("//…///sdcard/A//…///sdcard/B//…//", Main.getmarkString(parts, "//…//"));
        // Text before the first separator and after the last, here head and tail, is dropped.
        assertArrayEquals(new String[] {"a", "b"}, Main.getmarkStringx("head\na\nb\ntail", "\n"));
        byte[] data = "xxRGBAzzXYZIabXYZI".getBytes();
        // The last argument is a step, so positions 0, 4 and 8 are tried, and XYZI sits at 8.
        assertEquals(8, Main.btxIndexOf(data, "XYZI".getBytes(), 0, 4));
        // RGBA sits at 2, which a step of 4 from 0 never visits.
        assertEquals(-1, Main.btxIndexOf(data, "RGBA".getBytes(), 0, 4));
        assertEquals(2, Main.btxIndexOf(data, "RGBA".getBytes(), 1, 1));
        // Starting at 9 skips the XYZI at 8 and finds the one at 14.
        assertEquals(14, Main.btxIndexOf(data, "XYZI".getBytes(), 9, 1));
        // The end index is inclusive: bytes 2 through 5 spell RGBA.
        assertArrayEquals("RGBA".getBytes(), Main.subbtx(data, 2, 5));
        try {
            // Index 18 lies past the 18-byte array, whose last index is 17.
            Main.subbtx(data, 16, 18);
            fail();
        } catch (IndexOutOfBoundsException e) {
            // past the end: the .vox readers catch this
        }
    }
}
