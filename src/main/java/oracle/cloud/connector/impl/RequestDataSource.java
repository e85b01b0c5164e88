/*
 * Adapts an incoming servlet request to a read-only DataSource. The content type comes from the
 * Content-Type header and the data from the request body stream, while getOutputStream returns
 * null.
 */
package oracle.cloud.connector.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.servlet.http.HttpServletRequest;

public class RequestDataSource implements DataSource {
	private HttpServletRequest _req;

	public RequestDataSource(HttpServletRequest req) {
		this._req = req;
	}

	public String getContentType() {
		return _req.getHeader("Content-Type");
	}

	public InputStream getInputStream() throws IOException {
		return _req.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return null; // we can't write to a HTTP request
	}

	public String getName() {
		return "HTTP Request";
	}
}
