/*
 * Picks an AudioSplitter subclass by file extension, gives it the listener and then the file, and
 * returns it so the caller can call split with the destination files. A static table built at
 * class load maps each extension that a registered factory reports to that factory. The listener
 * is set before the file because a subclass may scan the file inside setFile and report progress
 * during that scan.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AudioSplitter {

    public static interface SplitterFactory {
        AudioSplitter create();

        String[] getExtensions();
    }

    /**
     * Order matters: if two factories report the same extension, the later one wins because its
     * put replaces the earlier entry.
     */
    private static SplitterFactory[] FACTORIES =
            new SplitterFactory[] {
                    Mp3Splitter.createFactory(),
                    AltSplitterFactory.createFactory()
            };

    private static HashMap<String, SplitterFactory> FACTORY_BY_EXTENSION;

    static {
        FACTORY_BY_EXTENSION = new HashMap<String, SplitterFactory>();
        for (SplitterFactory factory : FACTORIES) {
            for (String extension : factory.getExtensions()) {
                FACTORY_BY_EXTENSION.put(extension, factory);
            }
        }
    }

    public static AudioSplitter createSplitter(
            String filename,
            ProgressListener listener)
            throws IOException {
        AudioSplitter ret;
        File audioFile = new File(filename);

        if (!audioFile.exists()) {
            throw new FileNotFoundException(filename);
        }

        {
            // The key is the last dot-separated part, lowercased: "Song.MP3" gives "mp3". A name
            // with no dot, or one ending in a dot (split drops trailing empty parts), yields one
            // component and the method returns null; an unknown extension also returns null.
            String[] components = audioFile.getName().toLowerCase(Locale.getDefault()).split("\\.");
            if (components.length < 2) {
                return null;
            }

            SplitterFactory factory = FACTORY_BY_EXTENSION.get(components[components.length - 1]);

            if (factory == null) {
                return null;
            }

            ret = factory.create();
        }

        ret.setListener(listener);
        ret.setFile(audioFile);

        return ret;
    }

    protected AudioSplitter() {
    }

    public static interface ProgressListener {
        public boolean onProgress(double fractionComplete);
    }

    protected ProgressListener listener = null;
    protected File file = null;

    public void setListener(ProgressListener listener){
        this.listener = listener;
    }

    /**
     * Sets audio file to split. Need to initialize before splitting.
     *
     * @param audioFile file to split
     */
    public void setFile(File audioFile) throws IOException{
        this.file = audioFile;
    }

    /**
     * Splits initialized audio file to the list of destFiles.
     *
     * @param destFiles File list to save result parts
     */
    public void split(ArrayList<File> destFiles) throws IOException{
    }

    public void reset() {

    }

}
