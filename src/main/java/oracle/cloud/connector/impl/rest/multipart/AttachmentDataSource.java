/*
 * Adapts a connector Attachment to the JavaBeans Activation DataSource interface, so a DataHandler
 * can stream its bytes into a MIME body part. The content type and input stream come straight from
 * the wrapped attachment, while requests for an output stream are refused with an IOException.
 */
package oracle.cloud.connector.impl.rest.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import oracle.cloud.connector.api.Attachment;

public class AttachmentDataSource implements DataSource {

	private Attachment _attachment;

	public AttachmentDataSource(Attachment attachment) {
		_attachment = attachment;
	}

	@Override
	public String getContentType() {
		return _attachment.getContentType();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return _attachment.getInputStream();
	}

	@Override
	public String getName() {
		return "Attachment Content";
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Operation not supported");
	}

}
