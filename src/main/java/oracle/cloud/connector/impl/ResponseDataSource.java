/*
 * Adapts either a Jersey client response or a JAX-RS Response to a read-only DataSource. It reads
 * the Content-Type header and the entity stream of whichever response the constructor received.
 */
package oracle.cloud.connector.impl;

import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.ws.rs.core.Response;

public class ResponseDataSource implements DataSource {
	private ClientResponse _clientResponse;
	private Response _response;

	public ResponseDataSource(ClientResponse response) {
		this._clientResponse = response;
	}

	public ResponseDataSource(Response response) {
		this._response = response;
	}

	public String getContentType() {
		// The client response takes precedence when present; otherwise the JAX-RS response must be
		// non-null here and in getInputStream.
		if (null != _clientResponse) {
			return _clientResponse.getHeaders().getFirst(
					"Content-Type");
		}
		return (String) _response.getHeaders().getFirst("Content-Type");
	}

	public InputStream getInputStream() throws IOException {
		if (null != _clientResponse) {
			return _clientResponse.getEntityInputStream();
		}
		return _response.readEntity(InputStream.class);
	}

	public OutputStream getOutputStream() throws IOException {
		return null; // we can't write to a HTTP response
	}

	public String getName() {
		return "HTTP Response";
	}
}
