/*
 * Lets the user pick the folder where recordings are saved, by browsing a tree of storage folders.
 * onCreate lists the readable, writable, non-hidden directories of internal storage (and, below
 * KitKat, of the SD card), builds nodes from them down to two more directory levels, and shows the
 * tree. Clicking a node puts its path in the status bar and enables the OK button. OK appends the
 * recordings folder name unless the path already ends in it, creates the folder, and returns the
 * result as the "location path" extra with RESULT_OK. The default button returns the stored
 * default path instead.
 */
package com.zenderen.voicerecorder.gabriels.treeview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.RecorderApp;
import com.google.android.gms.ads.AdView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import unnamed.FeatureFlags;
import unnamed.RecordingUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class TreeViewActivity extends Activity {

    /**
     * Top-level tree nodes for internal storage and the SD card; folderExtSDCard stays null when
     * RecorderService has no SD card path, and onCreate checks that before adding it to the root.
     */
    TreeNode storage, folderExtSDCard;

    TreeViewActivity context;
    /**
     * Name of the recordings folder, read from resources; OK appends it to the chosen path, and
     * getDirExtSDCard strips it from the SD card path.
     */
    String folder;
    TextView note_location;
    TextView btn_ok_folder;

    private AndroidTreeView tView;

    ViewGroup containerView;

    List<String> pathHeader = new ArrayList<String>();//folder absolute path
    List<String> listDataHeader = new ArrayList<String>();//folder name

    List<String> pathHeaderExtSDCard = new ArrayList<String>();//folder absolute path
    List<String> listDataHeaderExtSDCard = new ArrayList<String>();//folder name

    /**
     * Shared ordering for every directory listing; when it is null, Arrays.sort falls back to
     * File's natural pathname order.
     */
    Comparator<? super File> comparator;

    private TextView statusBar;

    /**
     * Suffix for fillDownloadsFolder's node names and its recursion limit.
     */
    private int counter = 0;

    /**
     * Root of internal storage; getDir lists it, and the click listener uses it to tell internal
     * paths from SD card paths.
     */
    String pathInter;

    /**
     * Recording path saved in preferences when the screen opened; a click on the node with this
     * same path leaves OK disabled.
     */
    String textPath;

    /**
     * Value of the last clicked or long-clicked node.
     */
    Object valueSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // setTheme runs before setContentView so the layout inflates with it; a value outside 0 to
        // 2 keeps the activity's declared theme.
        switch (RecorderPreference.getThemeApplication(TreeViewActivity.this)) {
            case 0:
                setTheme(R.style.My_Theme_Light);
                break;

            case 1:
                setTheme(R.style.My_Theme_Light);
                break;

            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
        }

        setContentView(R.layout.fragment_default);

        context = this;

        folder = this.getResources().getString(R.string.file_path);

        pathInter = Environment.getExternalStorageDirectory().toString();
        // Runs before the storage labels below are built, which read RecorderService's memory and
        // time fields.
        UtilsFun.checkSpaceAndSaveValue(context, pathInter);

        // loadGui must come first: it finds note_location and the other views that the code below
        // writes to.
        loadGui();
        // Fills pathHeader and listDataHeader, which getFolderInter reads further down.
        getDir(pathInter);

        textPath = RecorderPreference.getPathCurrent(this);

        //SD Card
        if (RecorderService.pathExtSDCard != null) {
            // The storage note starts as external when the current path is the SD card path or
            // lies under it.
            if (textPath.startsWith(RecorderService.pathExtSDCard)) {
                note_location.setText(UtilsFun.noteStorage(this, true));
            } else {
                note_location.setText(UtilsFun.noteStorage(this, false));
            }
        } else {
            note_location.setText(UtilsFun.noteStorage(this, false));
        }

        final TreeNode root = TreeNode.root();

        if (RecorderService.pathExtSDCard != null) {
            // Label suffix with free space and recording time; empty when free space can't be
            // worked out. substring(2) drops the first two characters of the time text, so that
            // text must hold at least two characters or the call throws.
            String extStorageMemory = RecorderService.isCantCalFreeSpace ? "" : " (" + RecorderService.storageMemorySDCard + " " +
                    getResources().getString(R.string.avaliable_infomation) + " " + RecorderService.storageTimeSDCard.substring(2);
            // This four-argument item also carries a trailing number, 2 here and 1 for internal
            // storage; folder nodes use the three-argument form.
            folderExtSDCard = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_card,
                    getResources().getString(R.string.sd_card) + extStorageMemory,
                    RecorderService.pathExtSDCard,
                    2));
        }

        String intertalStorageMemory = RecorderService.isCantCalFreeSpace ? "" : " (" + RecorderService.storageMemory + " " +
                getResources().getString(R.string.avaliable_infomation) + " " + RecorderService.storageTime.substring(2);

        //Interlan storage
        storage = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_phone2,
                getResources().getString(R.string.internal_storage) + intertalStorageMemory
                , pathInter, 1));

        // Adds each listed internal folder, with up to two levels of subfolders, under the storage
        // node before the tree view is built.
        getFolderInter(storage);


        //if there is an ext. SD card
        if (folderExtSDCard != null) {
            //below KitKat the ext. SD card folders are listed too
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                // Order matters: getDirExtSDCard fills the SD card lists that getFolderExtSDCard
                // turns into nodes. From KitKat on, the SD card node has no children.
                getDirExtSDCard(RecorderService.pathExtSDCard);
                getFolderExtSDCard(folderExtSDCard);
            }
            root.addChildren(storage, folderExtSDCard);
        } else {
            root.addChildren(storage);
        }

        // Every node is added before the view is built, so the whole tree is read from disk once,
        // here, with its depth fixed at three levels under each storage node.
        tView = new AndroidTreeView(this, root);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        tView.setDefaultNodeClickListener(nodeClickListener);

        containerView.addView(tView.getView());


        // Restores expansion state saved under the "tState" key by onSaveInstanceState; this works
        // only after the tree view exists.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }

        if (FeatureFlags.adsEnabled) {
            callAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adView is null unless callAds ran, so each lifecycle hook checks it before passing the
        // event on.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    private AdView adView;

    /**
     * Adds a banner ad below the tree. The ad stays hidden until onAdLoaded shows it, so a failed
     * load leaves no empty space. If RecordingUtils.loadBannerAd returns false, the method stops
     * before the view is added or loaded, but adView is already set, so the lifecycle hooks still
     * reach it.
     */
    private void callAds() {

        LinearLayout ll_ads = (LinearLayout) findViewById(R.id.ll_ads);
        adView = new AdView(context);

        adView.setVisibility(View.GONE);

        boolean successLoadBanner = RecordingUtils.loadBannerAd(TreeViewActivity.this, adView);
        if (!successLoadBanner) return;

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        //adding the adView to the view of your activity.
        ll_ads.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        //starting Google Ad Loading
        adView.loadAd(adRequest);
    }

    /**
     * Builds a chain of nested placeholder folders, each the child of the one before. From counter
     * 0 it adds Downloads0, counter becomes 1, then it recurses while counter is below 5, so
     * Downloads0 to Downloads4 end up five levels deep.
     */
    private void fillDownloadsFolder(TreeNode root) {
        final TreeNode folder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
                "Downloads" + counter++, null));
        root.addChild(folder);

        if (counter < 5) {
            fillDownloadsFolder(folder);
        }
    }

    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // Every node's value is an IconTreeItem, so the cast holds for each node built in this
            // activity.
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            statusBar.setText(item.path);

            valueSave = value;

            // OK is enabled only when the clicked path differs from the saved one; clicking the
            // current folder again disables it at half opacity.
            if (!textPath.equals(item.path)) {
                btn_ok_folder.setAlpha(1.0f);
                btn_ok_folder.setEnabled(true);
            } else {
                btn_ok_folder.setAlpha(0.5f);
                btn_ok_folder.setEnabled(false);
            }
            // Chooses the storage note with a substring test. With pathInter
            // "/storage/emulated/0", the path "/storage/emulated/0/Music" contains it and gets the
            // internal note; an SD card path does not.
            if (item.path.contains(pathInter)) {
                note_location.setText(UtilsFun.noteStorage(context, false));
            } else {
                note_location.setText(UtilsFun.noteStorage(context, true));
            }
        }
    };

    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;

            valueSave = value;
            return true;
        }
    };

    // save state of tree
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key must match the one onCreate reads when it restores the tree.
        outState.putString("tState", tView.getSaveState());
    }

    private void loadGui() {
        containerView = (ViewGroup) findViewById(R.id.container);
        statusBar = (TextView) findViewById(R.id.status_bar);
        // The status bar starts at the saved path; the OK handler later reads its text as the
        // selected path.
        statusBar.setText(RecorderPreference.getPathCurrent(this));

        note_location = (TextView) findViewById(R.id.note_location);

        ImageView image_back_folder = (ImageView) findViewById(R.id.image_back_folder);
        image_back_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView btn_defaul_folder = (TextView) findViewById(R.id.btn_defaul_folder);
        btn_defaul_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Returns the stored default path as is, without creating the folder or showing a
                // dialog.
                intent.putExtra("location path", RecorderPreference.getPathDefault(context));
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        //Button OK
        btn_ok_folder = (TextView) findViewById(R.id.btn_ok_folder);
        // OK starts disabled until a node with a path other than the saved one is clicked.
        btn_ok_folder.setAlpha(0.5f);
        btn_ok_folder.setEnabled(false);

        btn_ok_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The path comes from the status bar text, which the click listener sets. If
                // "/storage/emulated/0/Music" is shown, its last part "Music" differs from the
                // recordings folder name, so that name is appended as a child folder. A path that
                // already ends in the name is kept as it is.
                String selectedPath = statusBar.getText().toString();
                String name = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
                if (!name.equals(folder)) {
                    selectedPath = selectedPath + "/" + folder;
                }
                // The close buttons below return this path, the one made and shown.
                final String madePath = selectedPath;
                File file = new File(selectedPath);

                // mkdirs creates any missing parents too. Its result is not used; the next exists
                // check decides whether the folder is there.
                if (!file.exists()) {
                    file.mkdirs();
                }

                if (file.exists()) {
                    // Matches only when the SD card path already ends in the recordings folder
                    // name, because then clicking the SD card node leaves the path unchanged. That
                    // case shows the SD card notice layout.
                    if (selectedPath.equals(RecorderService.pathExtSDCard)) {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_notification_change_sdcard);
                        // Touching outside does not close the dialog, so the result is set only
                        // through its close button.
                        dialog.setCanceledOnTouchOutside(false);

                        TextView tv_path_folder = (TextView) dialog.findViewById(R.id.tv_path_folder);
                        tv_path_folder.setText(selectedPath);

                        TextView btn_close = (TextView) dialog.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                // The returned path is the one just created and shown in the
                                // dialog, including the appended folder name.
                                intent.putExtra("location path", madePath);
                                setResult(RESULT_OK, intent);

                                finish();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_notification_change_location);
                        dialog.setCanceledOnTouchOutside(false);

                        TextView tv_path_folder = (TextView) dialog.findViewById(R.id.tv_path_folder);
                        tv_path_folder.setText(selectedPath);

                        TextView btn_close = (TextView) dialog.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("location path", madePath);
                                setResult(RESULT_OK, intent);

                                finish();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                } else {
                    // Creation failed: the SD card layout is reused with tv_gone hidden and an
                    // error message in place of the path. Close only dismisses the dialog, so the
                    // activity stays open with no result set.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_notification_change_sdcard);
                    dialog.setCanceledOnTouchOutside(false);

                    TextView tv_path_folder = (TextView) dialog.findViewById(R.id.tv_path_folder);
                    TextView tv_gone = (TextView) dialog.findViewById(R.id.tv_gone);
                    tv_gone.setVisibility(View.GONE);


                    tv_path_folder.setText(context.getResources().getString(R.string.can_not_creat_folder));

                    TextView btn_close = (TextView) dialog.findViewById(R.id.btn_close);
                    btn_close.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });
    }

    //Interlan storage
    private void getDir(String dirPath) {
        // Lists the direct child directories of dirPath that are not hidden and are both readable
        // and writable, sorted, into the parallel lists pathHeader (full paths) and listDataHeader
        // (names). Each index in one list matches the same index in the other. If the directory
        // can't be listed, listFiles returns null and nothing is added.
        File f = new File(dirPath);

        File[] files = f.listFiles();

        if (files != null) {
            Arrays.sort(files, comparator);

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (!file.isHidden() && file.canRead() && file.canWrite()) {
                    if (!file.isFile()) {
                        if (file.isDirectory()) {
                            pathHeader.add(file.getPath());
                            listDataHeader.add(file.getName());

                        }
                    }
                }
            }
        }
    }

    //ExtSDCard
    private void getDirExtSDCard(String dirPath) {
        //if the path ends in the recordings folder, list its parent
        String name = dirPath.substring(dirPath.lastIndexOf("/") + 1);
        // Lists the parent when the SD card path ends in the recordings folder:
        // "/storage/sdcard1/" plus that name becomes "/storage/sdcard1". This puts the recordings
        // folder among the siblings shown.
        if (name.equals(folder)) {
            dirPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
        }

        File f = new File(dirPath);

        File[] files = f.listFiles();

        if (files != null) {
            Arrays.sort(files, comparator);

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (!file.isHidden() && file.canRead() && file.canWrite()) {
                    if (!file.isFile()) {
                        if (file.isDirectory()) {
                            // Same parallel-list rule as getDir, for the SD card lists.
                            pathHeaderExtSDCard.add(file.getPath());
                            listDataHeaderExtSDCard.add(file.getName());

                        }
                    }
                }
            }
        }
    }

    //ExtSDCard > storage
    private void getFolderExtSDCard(TreeNode storage) {
        // For each listed SD card folder, adds a node whose children are its usable
        // subdirectories, each with its own usable subdirectories as leaves. The parameter hides
        // the storage field; nodes go under whatever node is passed in.
        for (int i = 0; i < listDataHeaderExtSDCard.size(); i++) {

            TreeNode folder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, listDataHeaderExtSDCard.get(i),
                    pathHeaderExtSDCard.get(i)));

            List<String> pathListParern = new ArrayList<String>();
            List<String> pathListFile = new ArrayList<String>();

            File f = new File(pathHeaderExtSDCard.get(i));
            File[] files = f.listFiles();

            // A folder whose contents can't be listed is skipped entirely, not added as an empty
            // node.
            if (files != null) {
                Arrays.sort(files, comparator);

                for (int j = 0; j < files.length; j++) {
                    File file = files[j];

                    if (!file.isHidden() && file.canRead() && file.canWrite()) {
                        if (!file.isFile()) {
                            if (file.isDirectory()) {

                                pathListParern.add(file.getPath());
                                pathListFile.add(file.getName());
                                TreeNode subfolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, file.getName(),
                                        file.getPath()));
                                ;
                                File directory = new File(file.toString());

                                File[] fList = directory.listFiles();
                                // A subfolder is added only if its own listing succeeds, so a
                                // subfolder that can't be listed is left out of the tree.
                                if (fList != null) {
                                    Arrays.sort(fList, comparator);

                                    for (int k = 0; k < fList.length; k++) {
                                        File innerFile = fList[k];
                                        if (!innerFile.isHidden() && innerFile.canRead() && innerFile.canWrite()) {
                                            if (!innerFile.isFile()) {
                                                if (innerFile.isDirectory()) {
                                                    TreeNode innerFolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, innerFile.getName(),
                                                            innerFile.getPath()));

                                                    subfolder.addChild(innerFolder);
                                                }
                                            }
                                        }
                                    }
                                    folder.addChild(subfolder);
                                }
                            }
                        }
                    }
                }
                storage.addChildren(folder);
            }
        }
    }

    //Interlan storage > storage
    private void getFolderInter(TreeNode storage) {
        // Internal-storage twin of getFolderExtSDCard, reading pathHeader and listDataHeader by
        // the same index. The result is three levels under the storage node: each top-level
        // folder, its subfolders, and their subfolders as leaves.
        for (int i = 0; i < listDataHeader.size(); i++) {
            TreeNode folder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, listDataHeader.get(i),
                    pathHeader.get(i)));

            List<String> pathListParern = new ArrayList<String>();
            List<String> pathListFile = new ArrayList<String>();

            File f = new File(pathHeader.get(i));
            File[] files = f.listFiles();

            // A folder whose contents can't be listed is skipped entirely, not added as an empty
            // node.
            if (files != null) {
                Arrays.sort(files, comparator);

                for (int j = 0; j < files.length; j++) {
                    File file = files[j];

                    if (!file.isHidden() && file.canRead() && file.canWrite()) {
                        if (!file.isFile()) {
                            if (file.isDirectory()) {
                                pathListParern.add(file.getPath());
                                pathListFile.add(file.getName());
                                TreeNode subfolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, file.getName(),
                                        file.getPath()));
                                ;
                                File directory = new File(file.toString());

                                File[] fList = directory.listFiles();
                                // A subfolder is added only if its own listing succeeds, so a
                                // subfolder that can't be listed is left out of the tree.
                                if (fList != null) {
                                    Arrays.sort(fList, comparator);

                                    for (int k = 0; k < fList.length; k++) {
                                        File innerFile = fList[k];
                                        if (!innerFile.isHidden() && innerFile.canRead() && innerFile.canWrite()) {
                                            if (!innerFile.isFile()) {
                                                if (innerFile.isDirectory()) {
                                                    TreeNode innerFolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, innerFile.getName(),
                                                            innerFile.getPath()));

                                                    subfolder.addChild(innerFolder);
                                                }
                                            }
                                        }
                                    }

                                    folder.addChild(subfolder);
                                }
                            }
                        }
                    }
                }

                storage.addChildren(folder);
            }
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the app's locale before any resources load, so every getString
        // call in onCreate returns text in the chosen language.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(base));
    }
}
