package unnamed;

/**
 * Compile-time switches parsed from constant strings: only adsEnabled is on.
 */
public final class FeatureFlags {

    public static final boolean featureA = Boolean.parseBoolean("false");

    public static final boolean adsEnabled = Boolean.parseBoolean("true");

    public static final boolean featureC = Boolean.parseBoolean("false");
}
