/*
 * Tests, built under Robolectric, for the folder picker that sets where recordings are saved.
 * Before each test, real folders are made in Robolectric's external storage, and the picker is
 * opened through the settings screen's location row. Tests then drive the picker's tree by tapping
 * the views of its TreeNode rows. Confirming a folder makes a subfolder, named by the file_path
 * string, inside it and returns that path as the "location path" extra. Settings stores the
 * returned path as current and keeps earlier custom folders in numbered history slots. Further
 * cases cover the disabled OK button, adding a folder, an error dialog, the default-folder button
 * and back.
 */
package com.zenderen.voicerecorder.gabriels.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.unnamed.b.atv.model.TreeNode;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TreeViewActivityTest {
    /**
     * root is the emulated external storage directory; music is the Music folder made inside it
     * for each test.
     */
    private File root, music;
    private TreeViewActivity tree;

    @Before
    public void openTreeFromSettings() {
        root = Environment.getExternalStorageDirectory();
        music = new File(root, "Music");
        // mkdirs returns true only when it creates the folders, so these asserts also prove each
        // test starts without them.
        assertTrue(new File(music, "Live").mkdirs());
        assertTrue(new File(root, ".hidden").mkdirs());
        // The settings activity and its request intent are kept in fields so that tests can
        // deliver a result back to the same activity for the same request.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.location_recording).performClick();
        open = shadowOf(settings).getNextStartedActivity();
        tree = Robolectric.buildActivity(TreeViewActivity.class, open).setup().get();
    }

    private SettingActivity settings;
    private Intent open;

    /**
     * Taps a row through its view, as a user would. The tests tap a parent before they look up or
     * tap any of its children.
     */
    private static void click(TreeNode node) {
        node.getViewHolder().getView().performClick();
    }

    /**
     * Matches on the row's IconTreeItem text exactly and returns the first match. A folder that is
     * not listed fails the test with its name.
     */
    private TreeNode child(TreeNode parent, String name) {
        for (TreeNode n : parent.getChildren()) {
            if (((IconTreeItemHolder.IconTreeItem) n.getValue()).text.equals(name)) return n;
        }
        throw new AssertionError(name + " not listed");
    }

    private String text(int id) {
        return ((TextView) tree.findViewById(id)).getText().toString();
    }

    /**
     * OK must be enabled. Pressing it shows a dialog, and closing that dialog is what finishes the
     * picker, after which the result intent is read.
     */
    private Intent pressOkAndClose() {
        assertTrue(tree.findViewById(R.id.btn_ok_folder).isEnabled());
        tree.findViewById(R.id.btn_ok_folder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(tree.isFinishing());
        return shadowOf(tree).getResultIntent();
    }

    @Test
    public void listsWritableFoldersAndOkSetsTheLocation() {
        assertEquals(1, tree.storage.getChildren().size());
        click(tree.storage);
        TreeNode musicNode = child(tree.storage, "Music");
        child(musicNode, "Live");
        click(musicNode);
        assertEquals(music.getPath(), text(R.id.status_bar));

        Intent result = pressOkAndClose();
        assertEquals(Activity.RESULT_OK, shadowOf(tree).getResultCode());
        // The returned path is the selected folder, then "/", then the file_path string. That
        // subfolder must exist on disk, not just be named.
        String chosen = music.getPath() + "/" + tree.getString(R.string.file_path);
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen, result.getStringExtra("location path"));

        // Feeding the result back with the same intent that settings started lets settings match
        // it to its own request.
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(chosen, RecorderPreference.getPathCurrent(settings));
        assertEquals(chosen, ((TextView) settings.findViewById(R.id.location_path)).getText().toString());
    }

    @Test
    public void earlierCustomFoldersGoIntoTheHistoryOnce() {
        // Trace: the current path starts at a, then results b, a, b arrive in turn. The expected
        // end state is current b, slot 2 a, slot 3 b, slot 1 empty and turn counter 3.
        String a = root + "/A/" + tree.getString(R.string.file_path), b = root + "/B/" + tree.getString(R.string.file_path);
        RecorderPreference.setPathCurrent(settings, a);
        for (String next : new String[]{b, a, b}) {
            shadowOf(settings).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("location path", next));
        }
        assertEquals(b, RecorderPreference.getPathCurrent(settings));
        assertEquals(a, RecorderPreference.getPathOld_2(settings));
        assertEquals(b, RecorderPreference.getPathOld_3(settings));
        assertEquals("", RecorderPreference.getPathOld_1(settings));
        assertEquals(3, RecorderPreference.getTurnPathOld(settings));
    }

    @Test
    public void theCurrentFolderCannotBeConfirmedAgain() {
        // The folder from the current preference is made on disk before a fresh picker is built.
        // The picker then lists it under storage by the file_path name.
        assertTrue(new File(RecorderPreference.getPathCurrent(tree)).mkdirs());
        tree = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        click(tree.storage);
        click(child(tree.storage, tree.getString(R.string.file_path)));
        // The folder that is already current cannot be confirmed, while any other selection
        // re-enables OK.
        assertFalse(tree.findViewById(R.id.btn_ok_folder).isEnabled());
        click(child(tree.storage, "Music"));
        assertTrue(tree.findViewById(R.id.btn_ok_folder).isEnabled());
    }

    @Test
    public void addedFolderRowIsCreatedOnOk() {
        click(tree.storage);
        TreeNode musicNode = child(tree.storage, "Music");
        click(musicNode);
        musicNode.getViewHolder().getView().findViewById(R.id.btn_addFolder).performClick();
        click(child(musicNode, "New Folder"));
        assertEquals(music.getPath() + "/New Folder", text(R.id.status_bar));
        pressOkAndClose();
        assertTrue(new File(music, "New Folder/" + tree.getString(R.string.file_path)).isDirectory());
    }

    @Test
    public void aFolderThatCannotBeMadeShowsTheError() throws Exception {
        click(tree.storage);
        click(child(tree.storage, "Music"));
        // Live is deleted first because File.delete fails on a non-empty directory. Music is then
        // replaced by a plain file, so making the subfolder inside it has to fail.
        new File(music, "Live").delete();
        assertTrue(music.delete() && music.createNewFile());
        tree.findViewById(R.id.btn_ok_folder).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        // The error text goes into the dialog's tv_path_folder, and the picker stays open.
        assertEquals(tree.getString(R.string.can_not_creat_folder),
                ((TextView) error.findViewById(R.id.tv_path_folder)).getText().toString());
        assertFalse(tree.isFinishing());
    }

    @Test
    public void defaultFolderButtonAndBack() {
        // The default button returns the default path with RESULT_OK directly, without the
        // confirmation dialog.
        tree.findViewById(R.id.btn_defaul_folder).performClick();
        assertEquals(RecorderPreference.getPathDefault(tree), shadowOf(tree).getResultIntent().getStringExtra("location path"));
        assertEquals(Activity.RESULT_OK, shadowOf(tree).getResultCode());

        // Built with no intent; back closes the picker with RESULT_CANCELED.
        TreeViewActivity again = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        again.findViewById(R.id.image_back_folder).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
