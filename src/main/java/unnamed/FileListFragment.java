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

/**
 * Page listing ListFileActivity.files; tapping a row tells PlayerActivity which item to play.
 */
public class FileListFragment extends Fragment {
    private static FileListFragment instance;

    private RecordingListAdapter adapter;

    public static FileListFragment getInstance() {
        // instance is never assigned here, so a new fragment is returned each time.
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
        View inflate = layoutInflater.inflate(R.layout.fragment_list_file, viewGroup, false);
        ListView listView1 = (ListView) inflate.findViewById(R.id.lv_fragment);
        adapter = new RecordingListAdapter(getActivity());
        listView1.setAdapter(adapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override

            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {

                // Index i is used directly into ListFileActivity.files, so that list must match
                // the adapter's rows.
                String str = ListFileActivity.files.get(i).getPath();

                // Message 29 carries the index and 30 the path; both are sent for the same tap.
                PlayerActivity.sendMessage(29, i);

                PlayerActivity.sendPathMessage(30, str);

            }

        });

        return inflate;
    }


}
