package oracle.cloud.connector.api.version;

/**
 * Runtime behaviours that depend on the SDK version an adapter or endpoint was built with. Each
 * feature carries the first SDK version that has it; adapters built with an older SDK keep the
 * earlier behaviour.
 */
public enum CloudAdapterSdkFeatureType {
    DYNAMIC_NAMESPACE_FOR_REST_ADAPTER("17.4.5"),
    CLAIM_CHECK_FOR_ATTACHMENT_HANDLING("18.1.3"),
    /**
     * Three features share 18.3.3, so an SDK version has all of them or none.
     */
    VALIDATE_TEMPLATE_PARAMS("18.3.3"),
    VALIDATE_QUERY_PARAMS("18.3.3"),
    VALIDATE_RELATIVE_URI("18.3.3"),
    MULTIPART_CONTENT_DISPOSITION_ORDER("18.4.1"),
    SKIP_SCHEMA_ELEMENT("19.1.3"),
    USE_AUTHORIZATION_FROM_MAPPER("19.3.1"),
    ENHANCE_FAULTS_CONTENT_TYPE("20.1.3"),
    THROW_TYPED_API_INVOCATION_ERROR("20.2.1"),
    MULTIPART_USE_BADREQUEST("20.3.1"),
    /** Endpoints modelled before 20.4.2 keep the prefix filter on error responses. */
    REMOVE_PREFIX_FROM_ERROR_RESPONSE("20.4.2"),
    /** The Content-Disposition header of multipart trigger responses has no trailing ';'. */
    REMOVE_SEMICOLUMN_FROM_MULTIPART_TRIGGER_RESPONSE("21.1.1"),
    XSI_NILLABLE_SUPPORT("21.2.1");

    private final Version version;

    CloudAdapterSdkFeatureType(String version) {
        // Parsed once when the enum is initialised; a malformed string here would fail class
        // initialisation and every later use of the enum.
        this.version = new Version(version);
    }

    /**
     * Returns the first SDK version that has the feature.
     */
    public Version getVersion() {
        return version;
    }
}
