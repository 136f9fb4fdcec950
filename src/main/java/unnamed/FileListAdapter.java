/*
 * Lists recordings as rows with name, modification time, size and a duration filled in by a
 * DurationLoaderTask, in one of two modes. In single mode a tap stores the row in the static
 * selectedPosition, highlights it and asks the hosting ListFileActivity to play it, while the menu
 * icon opens that activity's item dialog. In multi-select mode taps toggle the row in
 * selectedFiles, and checkboxes replace the menu icon. Click handlers cast the activity to
 * ListFileActivity, so the adapter must be built with one.
 */
package unnamed;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.ListFileActivity;
import com.zenderen.voicerecorder.gabriels.MainActivity;
import com.zenderen.voicerecorder.gabriels.R;

import java.sql.Date;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FileListAdapter extends ArrayAdapter {

    /**
     * Holds whichever row holder was bound last; each getView reassigns it before use.
     */
    ViewHolder holder = null;
    private ArrayList<RecordItem> files, selectedFiles;
    /**
     * Static, so it is shared by every adapter instance and is read by RecordingListAdapter to
     * mark the playing row; -1 means no row.
     */
    private static int selectedPosition = -1;
    private Activity activity;
    private boolean multiSelect;

    public FileListAdapter(Activity activity, ArrayList<RecordItem> files) {
        // No list is passed to ArrayAdapter itself; rows come only through the overridden
        // getCount, getItem and getView, which read files.
        super(activity, R.layout.list_file_row);
        this.activity = activity;
        try {
            this.files = new ArrayList<>();
            // The caller's list is kept by reference, so later changes to it show once
            // notifyDataSetChanged runs; files must be non-null before the list view calls
            // getCount.
            this.files = files;
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectedFiles = new ArrayList<>();
    }

    public ArrayList<RecordItem> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<RecordItem> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        RecordItem rowItem = files.get(position);

        // A recycled row keeps its ViewHolder in its tag, so the view lookups run only when a row
        // is first inflated.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.list_file_row, parent, false);

            holder = new ViewHolder();
            holder.rowLayout = view.findViewById(R.id.row_of_list_file);
            holder.checkBox = view.findViewById(R.id.checkbox);
            holder.menuImage = view.findViewById(R.id.image_row_menu);
            holder.nameText = view.findViewById(R.id.tv_file_name);
            holder.timeText = view.findViewById(R.id.tv_time);
            holder.totalTimeText = view.findViewById(R.id.tv_total_time);
            holder.sizeText = view.findViewById(R.id.tv_kb);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }

        if (rowItem != null) {
            if (holder.totalTimeText != null) {
                // Duration is filled in later by a background task.
                holder.loadDuration(rowItem.getFile());
            }
            Date lastModDate = new Date(rowItem.getFile().lastModified());
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
            String tv_time = formatter.format(lastModDate);
            holder.timeText.setText(tv_time);
            holder.sizeText.setText(MainActivity.formatFileSize(rowItem.getFile().length()));
            holder.nameText.setText(rowItem.getFile().getName());

//        set background highlighted
            int[] attrs = new int[]{R.attr.BgItemList};
            // Both backgrounds are resolved from the current theme on every bind; a theme lacking
            // the attribute gives resource id 0.
            TypedArray ta = activity.obtainStyledAttributes(attrs);
            int saveBackground = ta.getResourceId(0, 0);
            ta.recycle();

            int[] attrs_selecting = new int[]{R.attr.BgItemListSelected};
            TypedArray ta_selecting = activity.obtainStyledAttributes(attrs_selecting);
            int backgroundSelecting = ta_selecting.getResourceId(0, 0);
            ta_selecting.recycle();

            // The plain background is set first because a recycled view may still carry the
            // highlight from another position.
            holder.rowLayout.setBackgroundResource(saveBackground);

            if (multiSelect) {
                // The checkbox is cleared first and then checked only if a selected item has this
                // row's path, because a recycled checkbox would otherwise keep its old state.
                holder.checkBox.setChecked(false);

                holder.checkBox.setVisibility(View.VISIBLE);
                holder.menuImage.setVisibility(View.GONE);
                for (RecordItem item : selectedFiles) {
                    if (item.getPath().equals(files.get(position).getPath())) {
                        holder.checkBox.setChecked(true);
                    }
                }
            } else {
                if (selectedPosition == position) {
                    holder.rowLayout.setBackgroundResource(backgroundSelecting);
                }
                holder.checkBox.setVisibility(View.GONE);
                holder.menuImage.setVisibility(View.VISIBLE);
            }

            // Listeners are replaced on every bind so that each one captures the position shown
            // now, not the one the recycled view last held.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        toggleSelection(position);
                    }
                }
            });
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        toggleSelection(position);
                    } else {
                        // The new position is stored before the refresh so that getView highlights
                        // it; hideMenus below runs in both modes.
                        selectedPosition = position;
                        ((ListFileActivity) activity).playFile(files.get(position).getPath());
                        notifyDataSetChanged();  // needed to update selected item background
                    }
                    ((ListFileActivity) activity).hideMenus();
                }
            });
            holder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!multiSelect) {
                        ((ListFileActivity) activity).showItemDialog(getFile(position), position);
                    }
                    ((ListFileActivity) activity).hideMenus();
                }
            });
        }
        return view;
    }

    static class ViewHolder {
        protected LinearLayout rowLayout;
        protected CheckBox checkBox;
        protected ImageView menuImage;
        protected TextView nameText;
        protected TextView timeText;
        protected TextView totalTimeText;
        protected TextView sizeText;
        /**
         * Kept so that loadDuration can cancel the task started for the row's previous file.
         */
        protected DurationLoaderTask durationTask;

        /**
         * Starts this row's duration task. A recycled view's older task is cancelled first, so it
         * cannot write another file's duration here.
         */
        void loadDuration(File file) {
            if (durationTask != null) durationTask.cancel(false);
            durationTask = new DurationLoaderTask(totalTimeText);
            durationTask.execute(file);
        }
    }

    public static int getSelectedPosition() {
        return selectedPosition;
    }

    public static void setSelectedPosition(int selectedPosition) {
        FileListAdapter.selectedPosition = selectedPosition;
    }

    public RecordItem getFile(int position) {
        return this.files.get(position);
    }

    /**
     * The selection is cleared both on entering and on leaving multi-select mode.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        selectedFiles.clear();
        notifyDataSetChanged();
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Returns the index of the first row whose path equals searchString exactly, or -1 when none
     * does.
     */
    public int findPosition(String searchString) {
        int position = -1;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getPath().equals(searchString)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private void toggleSelection(int row) {
        RecordItem rowItem = files.get(row);
        // Membership here goes through ArrayList.contains and remove, that is RecordItem.equals,
        // while getView ticks rows by matching paths.
        if (selectedFiles.contains(rowItem)) {
            try {
                selectedFiles.remove(rowItem);
            } catch (NullPointerException ignored) {
            }
        } else {
            selectedFiles.add(rowItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so it empties on the next setMultiSelect call.
     */
    public ArrayList<RecordItem> getSelectedFiles() {
        return selectedFiles;
    }
}
