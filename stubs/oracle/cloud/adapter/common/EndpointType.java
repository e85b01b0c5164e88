/* Stand-in for the adapters' common endpoint kind. */
package oracle.cloud.adapter.common;

public enum EndpointType {
    SOAP,
    REST
}
