/*
 * Creates a VoiceRecycle folder under a given path and stores its full path in folderPath, or null
 * when the folder can't be made.
 */
package unnamed;

import java.io.File;

public class TrashFolder {
    public static String folderName = "VoiceRecycle";
    public static String folderPath;

    public static void initFolder(String path) {
        String fullPath = path + File.separator + folderName;
        File file = new File(fullPath);
        if (!file.exists())
            file.mkdirs();
        if (file.exists())
            folderPath = fullPath;
        else
            folderPath = null;
    }
}
