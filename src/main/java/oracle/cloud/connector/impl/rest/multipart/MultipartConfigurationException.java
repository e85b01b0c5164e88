/*
 * CloudInvocationException subtype that the multipart request parser throws instead of the plain
 * base type when parsing fails with a MessagingException and the caller's SDK version supports
 * MULTIPART_USE_BADREQUEST. Its constructors only pass their arguments to the base class.
 */
package oracle.cloud.connector.impl.rest.multipart;

import oracle.cloud.connector.api.CloudInvocationException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Subclass of CloudInvocationException signalling that a multipart request could not be processed.
 */
public class MultipartConfigurationException extends CloudInvocationException {

	public MultipartConfigurationException(Throwable t) {
		super(t);
	}

	public MultipartConfigurationException(String string) {
		super(string);
	}

	public MultipartConfigurationException(String string, Throwable t) {
		super(string, t);
	}

	public MultipartConfigurationException(ErrorDetail errordetail) {
		super(errordetail);
	}
}
