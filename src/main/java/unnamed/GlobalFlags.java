/*
 * Holds one process-wide boolean, false until set, that any code can write and read through the
 * two static accessors.
 */
package unnamed;

public class GlobalFlags {

    private static boolean playingFromList = false;

    public static void setPlayingFromList(boolean val){
        playingFromList = val;
    }

    public static boolean isPlayingFromList(){
        return playingFromList;
    }
}
