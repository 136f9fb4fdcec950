/*
 * Shows a page that lists recordings through a RecordingListAdapter, which is built anew with each
 * view. A tap on a row passes its position and path to PlayerActivity as two messages, codes 29
 * then 30.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenderen.voicerecorder.gabriels.ListFileActivity;
import com.zenderen.voicerecorder.gabriels.PlayerActivity;
import com.zenderen.voicerecorder.gabriels.R;

public class FileListFragment extends Fragment {
    private static FileListFragment instance;

    private RecordingListAdapter adapter;

    /**
     * Returns the static instance when it is set, otherwise a new fragment on each call.
     */
    public static FileListFragment getInstance() {
        return instance == null ? new FileListFragment() : instance;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            bundle.containsKey("ViewPage:Status");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("ViewPage:Status", "");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_list_file, viewGroup, false);
        ListView listView = (ListView) rootView.findViewById(R.id.lv_fragment);
        // The adapter reads ListFileActivity.files directly, so the rows follow that shared list
        // whenever the list view redraws.
        adapter = new RecordingListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The position indexes ListFileActivity.files directly, so that list must match
                // the adapter's rows.
                String path = ListFileActivity.files.get(position).getPath();

                // Both values go through PlayerActivity's static senders, the position first and
                // the path second.
                PlayerActivity.sendMessage(29, position);

                PlayerActivity.sendPathMessage(30, path);

            }

        });

        return rootView;
    }


}
