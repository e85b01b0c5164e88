/* Stand-in for the adapters' common constants: only the SOAP version names the code reads. */
package oracle.cloud.adapter.common;

public interface CommonConstants {

    /** SOAP versions; the names are stored as strings and read back with valueOf. */
    enum SOAP_VERSION {
        SOAP11,
        SOAP12
    }
}
