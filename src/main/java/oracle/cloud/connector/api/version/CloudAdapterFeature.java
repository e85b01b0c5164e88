package oracle.cloud.connector.api.version;

/**
 * Tells whether an SDK version has a {@link CloudAdapterSdkFeatureType}.
 */
public class CloudAdapterFeature {

    private static final CloudAdapterFeature DEFAULT = new CloudAdapterFeature(null);

    private final Version maxVersion;

    private CloudAdapterFeature(Version maxVersion) {
        this.maxVersion = maxVersion;
    }

    /**
     * Returns a feature checker.
     *
     * @param maxVersion the latest SDK version whose features are available, or null for no limit
     */
    public static CloudAdapterFeature getInstance(Version maxVersion) {
        return maxVersion == null ? DEFAULT : new CloudAdapterFeature(maxVersion);
    }

    /**
     * Returns true if the SDK version given has the feature, that is if it is the same as or later
     * than the version of the feature (and the feature is not later than the limit of this
     * checker). A null, empty or unparsable version has no feature.
     *
     * @param feature the feature
     * @param sdkVersion the SDK version, for example "20.4.2"
     */
    public boolean supported(CloudAdapterSdkFeatureType feature, String sdkVersion) {
        if (feature == null || sdkVersion == null || sdkVersion.trim().isEmpty()) {
            return false;
        }
        Version version;
        try {
            version = new Version(sdkVersion);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (maxVersion != null && !maxVersion.isAtLeast(feature.getVersion())) {
            return false;
        }
        return version.isAtLeast(feature.getVersion());
    }
}
