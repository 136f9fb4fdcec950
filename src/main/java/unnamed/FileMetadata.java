/*
 * The media store is queried first, by exact path. MediaMetadataRetriever then fills only the
 * fields still null, so store values win where present. sampleRate comes only from the retriever
 * on API 31 and later; otherwise it stays 0. A failure in either stage is swallowed and leaves its
 * fields as they were.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

/**
 * Title, artist, album, sample rate and MIME type of an audio file, from the media store row of
 * its path, else from the file itself. The title falls back to the file name without extension.
 * Nothing here throws.
 */
public class FileMetadata {

    public String title;
    public String artist;
    public String album;
    public String mimeType;
    /**
     * 0 when unknown.
     */
    public int sampleRate;

    public FileMetadata(Context context, String path) {
        Cursor c = null;
        try {
            // Matches rows whose _data column equals path; only the first row is read.
            c = context.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path),
                    new String[]{"title", "artist", "album", "mime_type"}, "_data=?", new String[]{path}, null);
            if (c != null && c.moveToFirst()) {
                title = c.getString(0);
                artist = c.getString(1);
                album = c.getString(2);
                mimeType = c.getString(3);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Only null fields are filled; an empty title from the store is handled after both
            // stages.
            if (title == null) {
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            }
            if (album == null) {
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            }
            if (mimeType == null) {
                mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            }
            // METADATA_KEY_SAMPLERATE is available from API 31.
            if (Build.VERSION.SDK_INT >= 31) {
                String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
                if (rate != null) {
                    // A non-numeric value throws, is caught below, and leaves sampleRate at 0.
                    sampleRate = Integer.parseInt(rate);
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (title == null || title.length() == 0) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            // "memo.v2.wav" gives "memo.v2"; ".hidden" has its dot at index 0, so the whole name
            // is kept.
            title = dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
