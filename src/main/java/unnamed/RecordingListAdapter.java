/*
 * Binds rows without holding a list of its own: every row is read from the static
 * ListFileActivity.files. The row whose index equals FileListAdapter's static selected position
 * gets a visible wave animation and a highlight text color chosen by the theme setting. When the
 * shared list is null, getCount reports zero rows and starts MainActivity in a cleared task, at
 * most once per adapter.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.zenderen.voicerecorder.gabriels.ListFileActivity;
import com.zenderen.voicerecorder.gabriels.MainActivity;
import com.zenderen.voicerecorder.gabriels.R;

public class RecordingListAdapter extends ArrayAdapter {

    ViewHolder holder = null;
    /**
     * Static and overwritten on every bind, so it refers only to the drawable of the row bound
     * last.
     */
    private static WaveAnimationDrawable animator;
    private Activity activity;
    /**
     * Set on the first null list and never cleared here, so one adapter starts MainActivity at
     * most once.
     */
    private boolean restarting;

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    public RecordingListAdapter(Activity activity) {
        super(activity, R.layout.item_list_file_fragment);
        this.activity = activity;
    }

    /**
     * A null shared list restarts MainActivity in a fresh task, once, and reports no rows.
     */
    @Override
    public int getCount() {
        if (ListFileActivity.files == null) {
            if (restarting) {
                return 0;
            }
            restarting = true;
            try {
                Intent intent = new Intent(activity, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK finishes the activities of the existing task
                // before MainActivity starts as its new root.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
        return ListFileActivity.files.size();
    }

    public RecordItem getFile(int position) {
        return ListFileActivity.files.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecordItem rowItem = ListFileActivity.files.get(position);

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_list_file_fragment, null);

            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name_file);
            holder.animationIcon = convertView.findViewById(R.id.iv_animation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A new drawable is made and started for every row bound, including rows whose icon is
        // then made invisible.
        animator = new WaveAnimationDrawable(getContext(), holder.animationIcon);
        animator.start();

        if (FileListAdapter.getSelectedPosition() == position) {
            holder.animationIcon.setVisibility(View.VISIBLE);
            // Theme values other than 0, 1 and 2 leave the color unchanged, so a recycled row
            // keeps the color it had at its previous position.
            switch (RecorderPreference.getThemeApplication(getContext())) {
                case 0:
                    holder.nameText.setTextColor(Color.parseColor("#ff1844"));
                    break;
                case 1:
                    holder.nameText.setTextColor(Color.parseColor("#ff1844"));
                    break;
                case 2:
                    holder.nameText.setTextColor(Color.parseColor("#1e88e5"));
                    break;
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or
            // not their row is selected.
            holder.animationIcon.setVisibility(View.INVISIBLE);
            switch (RecorderPreference.getThemeApplication(getContext())) {
                case 0:
                    holder.nameText.setTextColor(Color.parseColor("#FFFFFF"));
                    break;
                case 1:
                    holder.nameText.setTextColor(Color.parseColor("#000000"));
                    break;
                case 2:
                    holder.nameText.setTextColor(Color.parseColor("#000000"));
                    break;
            }
        }
        holder.nameText.setText(rowItem.getFile().getName());
        return convertView;
    }

    class ViewHolder {
        TextView nameText;
        ImageView animationIcon;

        /**
         * Private, yet the enclosing adapter can still create holders because both belong to the
         * same top-level class.
         */
        private ViewHolder() {}
    }
}
