package unnamed;

public class GlobalFlags {

    private static boolean enabled = false;

    public static void setEnabled(boolean val){
        enabled = val;
    }

    public static boolean isEnabled(){
        return enabled;
    }
}
