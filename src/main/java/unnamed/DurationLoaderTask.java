/*
 * Reads an audio file's length on a background thread and writes it, formatted, into a TextView on
 * the UI thread. execute(file) runs doInBackground, which extracts the duration in milliseconds
 * from the file's metadata. onPostExecute then formats it as mm:ss or hh:mm:ss with an "s" suffix.
 * The view is held only weakly, so a view that is gone by then is skipped.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class DurationLoaderTask extends AsyncTask {
    private final WeakReference<TextView> viewRef;

    public DurationLoaderTask(TextView tv) {
        viewRef = new WeakReference<>(tv);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute(file) on the raw AsyncTask passes an Object[]; only the first File is read.
        return loadDuration((File) objects[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        Long duration = (Long) result;
        showDuration(duration);
    }

    protected Long loadDuration(File... file) {
        return extractDurationMs(file[0]);
    }

    protected void showDuration(Long result) {
        // A cancelled task shows zero, which formats as "00:00s".
        if (isCancelled()) result = 0L;
        TextView tv = viewRef.get();
        if (tv != null) {
            tv.setText(formatDuration(result));
        }
    }

    public static long extractDurationMs(File file) {
        try {
            // Below API level 10 no duration is read and 0 is returned.
            if (Build.VERSION.SDK_INT >= 10) {
                MediaMetadataRetriever mr = new MediaMetadataRetriever();
                mr.setDataSource(file.getPath());
                String duration = mr
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mr.release();
                // Missing metadata or any read or parse error gives 0 ms.
                if (duration == null)
                    return 0;
                else
                    return Long.parseLong(duration);
            } else
                return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String formatDuration(long durationMs) {
        try {
            // Integer division drops the milliseconds: 65,400 ms becomes 65 s, so m = 1 and s = 5,
            // shown as "01:05s".
            long duration = durationMs / 1000;
            long h = duration / 3600;
            long m = (duration - h * 3600) / 60;
            long s = duration - (h * 3600 + m * 60);
            String time;
            // From one hour on, hours are shown: 3600 s gives "01:00:00s", 3725 s "01:02:05s".
            if (duration >= 3600) {
                time = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
            } else {
                time = String.format(Locale.US, "%02d:%02d", m, s);
            }
            return time + "s";
        } catch (Exception e) {
            e.printStackTrace();
            // This fallback lacks the "s" suffix that the normal path adds.
            return "00:00";
        }
    }
}
