package unnamed;

/**
 * Compile-time switches parsed from constant strings: only featureB is on.
 */
public final class FeatureFlags {

    public static final boolean featureA = Boolean.parseBoolean("false");

    public static final boolean featureB = Boolean.parseBoolean("true");

    public static final boolean featureC = Boolean.parseBoolean("false");
}
