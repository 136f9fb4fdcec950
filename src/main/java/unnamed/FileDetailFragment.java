/*
 * Shows details of the recording whose path is in PlayerActivity.currentPath, which is read again
 * each time the view is built. onCreateView moves the shared PlayerActivity banner into this
 * page's ad container. It then picks one of two layouts by PlayerActivity.adLoaded: a compact
 * block with the name and a one-line summary, or a block with name, date, full path, size and
 * duration in separate fields. Size comes from MainActivity.formatFileSize and duration from
 * formatDuration, which reads the file's media metadata.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.MainActivity;
import com.zenderen.voicerecorder.gabriels.PlayerActivity;
import com.zenderen.voicerecorder.gabriels.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.sql.Date;
import java.util.Locale;

public final class FileDetailFragment extends Fragment {
    public static FileDetailFragment instance;

    /**
     * Returns the static instance when it is set, otherwise a new fragment on every call.
     */
    public static FileDetailFragment getInstance() {
        return instance == null ? new FileDetailFragment() : instance;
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
        // Stores the key that onCreate looks up in a restored bundle, with an empty value.
        bundle.putString("ViewPage:Status", "");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_detail_file, viewGroup, false);
        String path = PlayerActivity.currentPath;
        // With no current path, the inflated layout is returned unfilled.
        if (path == null) {
            return view;
        }
        File file = new File(path);
        showAd((LinearLayout) view.findViewById(R.id.ll_ads_container_common), PlayerActivity.bannerAd);
        // With an ad, the compact ln_show block gets size, duration and date on one line;
        // otherwise ln_hide shows each value in its own field.
        if (PlayerActivity.adLoaded) {
            view.findViewById(com.zenderen.voicerecorder.gabriels.R.id.ln_show).setVisibility(View.VISIBLE);
            view.findViewById(com.zenderen.voicerecorder.gabriels.R.id.ln_hide).setVisibility(View.GONE);
            // java.sql.Date.toString gives only the date in yyyy-mm-dd form, so no time of day
            // appears here; the "s" follows the MM:SS or HH:MM:SS duration text.
            String info = MainActivity.formatFileSize(file.length()) + " | " + formatDuration(path) + "s | " + new Date(file.lastModified()).toString();
            TextView textView = (TextView) view.findViewById(R.id.fragment_detail_info);
            ((TextView) view.findViewById(R.id.fragment_detail_location)).setText(file.getName());
            textView.setText(info);
        } else {
            view.findViewById(com.zenderen.voicerecorder.gabriels.R.id.ln_show).setVisibility(View.GONE);
            view.findViewById(com.zenderen.voicerecorder.gabriels.R.id.ln_hide).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.fragment_detail_name)).setText(file.getName());
            ((TextView) view.findViewById(R.id.fragment_detail_time_creat)).setText(new Date(file.lastModified()).toString());
            ((TextView) view.findViewById(R.id.fragment_detail_location_hide)).setText(path);
            ((TextView) view.findViewById(R.id.fragment_detail_size)).setText(MainActivity.formatFileSize(file.length()));
            ((TextView) view.findViewById(R.id.fragment_detail_duration)).setText(formatDuration(path));
        }
        return view;
    }

    /**
     * A view can belong to only one parent, so the banner's current parent is emptied before the
     * banner is added here; this clears every child of that old parent, not only the banner. A
     * null banner leaves the container as the layout set it, and any exception while moving it is
     * dropped.
     */
    private void showAd(ViewGroup viewGroup, AdView adView) {
        if (adView != null) {
            try {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                viewGroup.setVisibility(View.VISIBLE);
                viewGroup.removeAllViews();
                viewGroup.addView(adView);
            } catch (Exception unused) {
            }
        }
    }

    private String formatDuration(String path) {
        String durationString = "";
        try {
            // Below API level 10 the empty string is returned.
            if (Build.VERSION.SDK_INT >= 10) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(path);
                // Metadata without a duration yields null, which makes parseLong throw; the catch
                // below then leaves the empty string.
                String metadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mediaMetadataRetriever.release();
                // The duration is in milliseconds; dividing by 1000 truncates to whole seconds.
                long seconds = Long.parseLong(metadata) / 1000;
                // From one hour up, hours are shown: 3725000 ms gives 3725 s, shown as 01:02:05,
                // while 125000 ms gives 125 s, shown as 02:05. Below 3600 s the minutes never
                // exceed 59, so the modulo changes nothing there.
                if (seconds >= 3600) {
                    durationString = String.format(Locale.US, "%02d:%02d:%02d", new Object[]{Long.valueOf(seconds / 3600), Long.valueOf((seconds / 60) % 60), Long.valueOf(seconds % 60)});
                } else {
                    durationString = String.format(Locale.US, "%02d:%02d", new Object[]{Long.valueOf((seconds / 60) % 60), Long.valueOf(seconds % 60)});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return durationString;
    }
}
