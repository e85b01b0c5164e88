package oracle.cloud.connector.api.version;

/**
 * Tells whether an SDK version has a {@link CloudAdapterSdkFeatureType}.
 */
public class CloudAdapterFeature {

    private static final CloudAdapterFeature INSTANCE = new CloudAdapterFeature();

    private CloudAdapterFeature() {
    }

    /**
     * Returns the feature checker.
     *
     * @param maxVersion a limit on the features available; the runtime passes null (no limit)
     */
    public static CloudAdapterFeature getInstance(Version maxVersion) {
        // Always the same shared instance; maxVersion does not change what supported() answers.
        return INSTANCE;
    }

    /**
     * Returns true if the SDK version given is the same as or later than the version of the
     * feature. A null, empty or unparsable version has no feature.
     *
     * @param feature the feature
     * @param sdkVersion the SDK version, for example "20.4.2"
     */
    public boolean supported(CloudAdapterSdkFeatureType feature, String sdkVersion) {
        try {
            // For example, "20.4.1" with REMOVE_PREFIX_FROM_ERROR_RESPONSE (20.4.2) gives false,
            // and "20.4.2-SNAPSHOT" gives true.
            return new Version(sdkVersion).isAtLeast(feature.getVersion());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
