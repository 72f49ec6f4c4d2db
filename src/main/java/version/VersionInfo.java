package version;

public final class VersionInfo {

    /** The liveness SDK's version, as its result JSON reports it. */
    public static String get() {
        return "3.2.4";
    }
}
