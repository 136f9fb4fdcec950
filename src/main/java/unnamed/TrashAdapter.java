package unnamed;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.MainActivity;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.RecycleBinActivity;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Row adapter for the recycle bin, modelled on FileListAdapter: one highlighted row (the one
 * playing), a row tap plays the item and the menu icon opens the item menu.
 */
public class TrashAdapter extends ArrayAdapter<RecordItem> {

    private ArrayList<RecordItem> files;
    /**
     * Static like FileListAdapter's, but separate from it so the two screens do not share a
     * highlight.
     */
    private static int selectedPosition = -1;
    /**
     * Clicks cast this to RecycleBinActivity, so the adapter only works on that screen.
     */
    private Activity activity;

    public TrashAdapter(Activity activity, ArrayList<RecordItem> files) {
        // No list goes to ArrayAdapter itself, so its built-in count and items would stay empty;
        // getCount, getItem, getPosition, remove and clear are overridden to use files instead.
        super(activity, R.layout.list_file_row);
        this.activity = activity;
        // The list is held by reference, not copied.
        this.files = files;
    }

    public void setItems(ArrayList<RecordItem> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public RecordItem getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so an item's id changes when an earlier row is removed.
        return position;
    }

    /**
     * Index of the row with the same path (RecordItem.equals), or -1.
     */
    @Override
    public int getPosition(RecordItem item) {
        return files.indexOf(item);
    }

    /**
     * Drops the row from this list and from the helper's trashed list, keeping the highlight on
     * the same item.
     */
    @Override
    public void remove(RecordItem item) {
        // An item that is not in the list changes nothing, not even the helper's trashed list.
        int position = files.indexOf(item);
        if (position < 0) {
            return;
        }
        files.remove(position);
        VoiceDatabaseHelper.getInstance(activity).getTrashedRecordings().remove(item);
        // Keeps the highlight on the same item. With row 3 highlighted, removing row 1 moves it to
        // 2; removing row 3 clears it to -1.
        if (selectedPosition == position) {
            selectedPosition = -1;
        } else if (selectedPosition > position) {
            selectedPosition--;
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the bin: every file is deleted, the media scanner is told, and the item leaves the
     * trashed list and the database.
     */
    @Override
    public void clear() {
        // Loops over a copy, so nothing the loop calls can disturb the iteration over files.
        for (RecordItem item : new ArrayList<>(files)) {
            // The item is still dropped from the trash when delete returns false.
            item.getFile().delete();
            UtilsFun.sendBroadcastFile(activity, item.getFile().getPath());
            RecordingUtils.removeFromTrash(activity, item);
        }
        files.clear();
        // No row is left to keep a highlight.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The same row as the recordings list, so the same holder.
        FileListAdapter.ViewHolder holder;
        // A recycled row already has its holder in the tag; only a new row is inflated and looked
        // up.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_file_row, parent, false);
            holder = new FileListAdapter.ViewHolder();
            holder.rowLayout = view.findViewById(R.id.row_of_list_file);
            holder.checkBox = view.findViewById(R.id.checkbox);
            holder.menuImage = view.findViewById(R.id.image_row_menu);
            holder.nameText = view.findViewById(R.id.tv_file_name);
            holder.timeText = view.findViewById(R.id.tv_time);
            holder.totalTimeText = view.findViewById(R.id.tv_total_time);
            holder.sizeText = view.findViewById(R.id.tv_kb);
            view.setTag(holder);
        } else {
            holder = (FileListAdapter.ViewHolder) view.getTag();
        }
        final RecordItem item = files.get(position);
        holder.loadDuration(item.getFile());
        // Two spaces between date and time; the list tests expect this same pattern.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        holder.timeText.setText(formatter.format(new Date(item.getFile().lastModified())));
        holder.sizeText.setText(MainActivity.formatFileSize(item.getFile().length()));
        holder.nameText.setText(item.getFile().getName());
        // The bin has no multi-select, so the checkbox stays hidden even on a recycled row.
        holder.checkBox.setVisibility(View.GONE);

        // Both backgrounds are theme attributes, so they resolve through the activity's theme. The
        // TypedArray must be recycled after the read.
        TypedArray ta = activity.obtainStyledAttributes(new int[]{
                selectedPosition == position ? R.attr.BgItemListSelected : R.attr.BgItemList});
        holder.rowLayout.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position was captured when the row was bound. It is stored before the redraw, so
                // the tapped row shows the highlight.
                selectedPosition = position;
                ((RecycleBinActivity) activity).play(item);
                notifyDataSetChanged();
            }
        });
        holder.menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecycleBinActivity) activity).showItemMenu(item);
            }
        });
        return view;
    }

    /**
     * Static, so it is shared by every TrashAdapter and outlives the screen.
     */
    public static int getSelectedPosition() {
        return selectedPosition;
    }

    public static void setSelectedPosition(int selectedPosition) {
        TrashAdapter.selectedPosition = selectedPosition;
    }
}
