/*
 * Reloads the recording lists of VoiceDatabaseHelper on a background thread, then on the main
 * thread sends message code 30 to ListFileActivity and RecycleBinActivity.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.zenderen.voicerecorder.gabriels.ListFileActivity;
import com.zenderen.voicerecorder.gabriels.RecycleBinActivity;

public class LoadRecordingsTask extends AsyncTask {

    /**
     * Static, so every task instance synchronizes on the same object and reloads run one at a
     * time.
     */
    static private String LOCK = "lock";
    Context context;

    @Override
    protected Object doInBackground(Object[] objects) {
        return refreshDatabase(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyListsChanged((String) o);
    }

    public LoadRecordingsTask(Context context) {
        this.context = context;
    }


    protected String refreshDatabase(Object... params) {
        synchronized (LOCK) {
            VoiceDatabaseHelper.getInstance(context).loadRecordings();

            // The result is always null, so onPostExecute passes null, and notifyListsChanged does
            // not use it.
            return null;
        }
    }

    protected void notifyListsChanged(String s) {
        ListFileActivity.notifyHandlerAlt(30, -1);
        RecycleBinActivity.sendMessage(30);
    }

}
