/*
 * Creates, for the type "SOAP", an endpoint that answers each call by loading a SOAP message from
 * a file instead of dispatching it; any other type yields null. During initialize the endpoint
 * resolves a response directory from the connection property loopback.response.dir, or else from
 * the system property of that name. Initialization fails if neither names an existing directory.
 * Each dispatch then looks in that directory for the operation's response file first and its fault
 * file second.
 */
package oracle.cloud.connector.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPFaultException;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.Endpoint;
import oracle.cloud.connector.api.EndpointFactory;

public class LoopbackEndpointFactory implements EndpointFactory {
	
	public static final String RESPONSE_DIR = "loopback.response.dir";

	@Override
	public Endpoint createEndpoint(String type)
			throws CloudInvocationException {
		// Matching is case-sensitive, and a null type throws NullPointerException.
		if (type.equals("SOAP")) {
			return new SOAPLoopbackEndpoint();
		} else return null;
	}
	
	/**
	 * Inner non-static class, so each instance is tied to the factory instance that created it.
	 */
	class SOAPLoopbackEndpoint extends SOAPEndpoint {
		
		private CloudInvocationContext context;
		private File responseDir;
		
		private static final String RESPONSE_SUFFIX = "_response.xml";
		private static final String FAULT_SUFFIX = "_fault.xml";

		@Override
		public void initialize(CloudInvocationContext context) throws CloudInvocationException {
			this.context = context;
			CloudAdapterLoggingService logger = context.getLoggingService();
			logger.logInfo("Initializing LoopbackEndpoint ....");
			// A missing or invalid directory throws before super.initialize runs.
			initializeResponseDir();
			super.initialize(context);
		}
		
		private void initializeResponseDir() throws CloudInvocationException {
			CloudAdapterLoggingService logger = context.getLoggingService();
			String responseDirStr = 
					(String)context.getCloudConnectionProperties().get(RESPONSE_DIR);
			if (responseDirStr == null) {
				logger.logInfo("Checking for system property " + RESPONSE_DIR + " ...");
				responseDirStr = System.getProperty(RESPONSE_DIR);
			}
			if (responseDirStr == null) {
				throw new CloudInvocationException("No response directory specific for loopback endpoint");
			} else {
				logger.logInfo("Using " + responseDirStr + " as the response directory");
			}
			//Remove special characters like new line '\n', etc if present.
			String path = CommonUtils.getValidString(responseDirStr);

			this.responseDir = new File(path);
			// The directory is checked once here, while response files are looked up on each call.
			if (!this.responseDir.exists() || !this.responseDir.isDirectory()) {
				throw new CloudInvocationException("The " + RESPONSE_DIR 
						+ " property must specify an existing directory");
			}
		}
		
		@Override
		protected SOAPMessage dispatchMessage(SOAPMessage msg, Dispatch<SOAPMessage> dispatcher) 
				throws SOAPFaultException, CloudInvocationException {
			// Ignores msg and dispatcher; the reply depends only on the target operation name.
			File responseFile = getResponseFile();
			if (responseFile == null) {
				throw new CloudInvocationException("Unable to locate a response file");
			} else {
				try {
					return loadSOAPMessage(responseFile);
				} catch (SOAPException e) {
					throw new CloudInvocationException(e);
				} catch (IOException e) {
					throw new CloudInvocationException(e);
				}
			}
		}
		
		private SOAPMessage loadSOAPMessage(File responseFile) 
				throws SOAPException, IOException {
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage message = messageFactory.createMessage();
			StreamSource source = new StreamSource(new FileInputStream(responseFile));
			message.getSOAPPart().setContent(source);
			return message;
		}
		
		private File getResponseFile() {
			CloudAdapterLoggingService logger = context.getLoggingService();
			String targetOperation = context.getTargetOperationName();
			File responseFile = 
					new File(responseDir, targetOperation + RESPONSE_SUFFIX);
			if (!responseFile.exists()) {
				logger.logInfo("Response file: " + responseFile.getAbsolutePath()
						+ " does not exist. Checking for fault response.");
				responseFile = 
						new File(responseDir, targetOperation + FAULT_SUFFIX);
			}
			
			// Null when neither file exists, which dispatchMessage turns into a
			// CloudInvocationException.
			return responseFile.exists() ? responseFile : null;
		}
		
	}

}
