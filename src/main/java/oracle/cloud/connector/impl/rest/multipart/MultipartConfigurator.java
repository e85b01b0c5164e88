/*
 * Converts between multipart HTTP messages and the connector's message model, in both directions.
 * On the inbound side, getMultipartContentFromRequest parses a multipart/form-data or
 * multipart/mixed servlet request into a raw payload, a map of plain form fields and a map of file
 * attachments, and stores each attachment through the AttachmentManager. On the outbound side,
 * getMultipartResponse builds a MimeMultipart from a RESTCloudMessage's payload and attachments.
 * The fileInputHtmlFieldName attachment property links the two paths: it is recorded when a file
 * part is read and reused as the form field name when that attachment is written back.
 */
package oracle.cloud.connector.impl.rest.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.connector.api.Attachment;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.cloud.connector.api.version.CloudAdapterSdkFeatureType;
import oracle.cloud.connector.impl.AttachmentImpl;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.RESTCloudMessage;
import oracle.cloud.connector.impl.RequestDataSource;
import oracle.tip.adapter.api.AttachmentManager;
import oracle.tip.adapter.api.AttachmentManagerFactory;

import org.w3c.dom.Node;

/**
 * Class to handle incoming and outgoing cloud adapter messages with multipart
 * attachments.
 *
 */
public class MultipartConfigurator {

    /**
     * Assess whether the endpoint's configured multipart request payload type
     * is form-data.
     *
     * @param cloudOperationProps
     * @return
     */
    public boolean isEndpointConfiguredForHtmlForm(Map cloudOperationProps) {
        // Reads multipartRequestPayloadType from the operation properties, so the map itself must
        // not be null. Example: "multipart/form-data" gives true, while "multipart/mixed" or a
        // missing entry gives false.
        String configuredReqMediaType = (String) cloudOperationProps.get
                ("multipartRequestPayloadType");
        return ((configuredReqMediaType != null) && configuredReqMediaType.endsWith("form-data"));
    }

    /**
     * Returns null when the request content type is not multipart, or when any exception other
     * than MessagingException occurs; those exceptions are only logged. The invocation context
     * must carry an endpointProperties map, because flow.name and flow.version are read from it
     * before any part is parsed. The result holds the concatenated non-file part bodies, the plain
     * form fields keyed by field name, the attachments keyed by part name and the sum of part
     * sizes.
     */
    public MultipartContent getMultipartContentFromRequest(HttpServletRequest httpServletRequest
            , String encoding, boolean isInstanceIdEstablishedByInbound
            , CloudAdapterLoggingService logger, CloudInvocationContext cloudInvocationContext) throws
            CloudInvocationException {


        try {
            Map<String, String> endpointProperties = (Map<String, String>) cloudInvocationContext.getContextObject(
                    "endpointProperties");
            String flowName = endpointProperties.get("flow.name");
            String flowVersion = endpointProperties.get("flow.version");

            ByteArrayOutputStream outputStream = null;
            // Parses the request Content-Type header, including its boundary parameter, so the
            // primary type and subtype can decide how each part is treated.
            ContentType contentType = new ContentType(httpServletRequest.getContentType());
            int effectiveLength = 0;
            if (contentType.getPrimaryType().equals("multipart")) {
                // RequestDataSource presents the servlet request body to MimeMultipart, which
                // splits it into body parts on the boundary.
                RequestDataSource rds = new RequestDataSource(httpServletRequest);
                MimeMultipart mimeMultiPart = new MimeMultipart(rds);
                outputStream = new ByteArrayOutputStream();

                Map<String, Attachment> attachments = new HashMap<String, Attachment>();
                Map<String, String> formdata = new HashMap<String, String>();
                for (int i = 0; i < mimeMultiPart.getCount(); i++) {
                    MimeBodyPart part = (MimeBodyPart) mimeMultiPart.getBodyPart(i);
                    // MimeBodyPart.getSize returns -1 when the size cannot be determined, so such
                    // a part lowers the total instead of being skipped.
                    effectiveLength += part.getSize();
                    // Parts without a filename are treated as payload or form fields; parts with a
                    // filename become attachments.
                    if (part.getFileName() == null) {
                        if (contentType.getSubType().equals("form-data")) {
                            // A form-data part becomes a plain field only if it has a
                            // Content-Disposition header and its first content-type is neither
                            // application/json nor application/xml. A part with no content-type
                            // header qualifies, because equalsIgnoreCase(null) is false. JSON or
                            // XML parts are appended to the payload instead.
                            if (part.getHeader("Content-Disposition") != null && !"application/json".equalsIgnoreCase(
                                    getFirstValueFromPartHeader(part, "content-type")) && !"application/xml".equalsIgnoreCase(
                                    getFirstValueFromPartHeader(part, "content-type"))) {
                                // Get Form data POST param
                                String paramName = CloudAdapterUtil.getHTMLFieldNameFromBodyPart(part);
                                // A repeated field name replaces the earlier value in the map.
                                formdata.put(paramName, (String) part.getContent());
                            } else {
                                try (InputStream inputStream = part.getInputStream()) {
                                    // Each qualifying part body is decoded, re-encoded with the
                                    // given encoding and appended, so several body parts end up
                                    // concatenated in one payload in part order.
                                    outputStream.write(getBodyFromMultipartRequest(inputStream, encoding));
                                }
                            }
                        } else if (contentType.getSubType().equals("mixed")) {
                            // For multipart/mixed, every non-file part is appended to the payload;
                            // non-file parts under any other subtype are dropped.
                            try (InputStream inputStream = part.getInputStream()) {
                                outputStream.write(getBodyFromMultipartRequest(inputStream, encoding));
                            }
                        }
                    } else {
                        Attachment attachment = new AttachmentImpl(part.getContentID(),
                                CloudAdapterUtil.getMediaTypeFromContentType(part.getContentType()),
                                part.getEncoding(), part.getFileName(), part.getDisposition(), part.getDescription(),
                                part.getInputStream());
                        // The HTML field name is kept as a property so that getMultipartResponse
                        // can reuse it as the name parameter when this attachment is sent back.
                        if (part.getHeader("Content-Disposition") != null) {
                            String fieldName = CloudAdapterUtil.getHTMLFieldNameFromBodyPart(part);
                            attachment.setProperty("fileInputHtmlFieldName", fieldName);
                        }
                        // Attachments that share a part name overwrite each other in this map,
                        // although each one is still stored separately below.
                        attachments.put(attachment.getPartName(), attachment);

                        oracle.tip.adapter.api.record.Attachment ApiAttachment = CloudAdapterUtil
                                .getApiAttachmentForCloudAttachment(attachment);
                        // Flow name and version are set on the stored attachment only when the
                        // inbound side has not already established the instance ID.
                        if (!isInstanceIdEstablishedByInbound) {
                            ApiAttachment.setProperty("flow.name", flowName);
                            ApiAttachment.setProperty("flow.version", flowVersion);
                        }

                        AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
                        // The key returned by the store is recorded on both the runtime attachment
                        // and the cloud attachment.
                        String key = attachmentManager.storeAttachment(ApiAttachment);
                        ApiAttachment.setProperty("attachmentKey", key);
                        attachment.setAttachmentKey(key);

                        attachmentManager = null;
                    }
                }

                // The payload is an empty array, not null, when no non-file part contributed a
                // body.
                byte[] payload = outputStream.toByteArray();
                MultipartContent content = new MultipartContent(payload, formdata, attachments, effectiveLength);
                return content;
            }
        } catch (MessagingException me) {
            if (logger != null) {
                logger.logError("Was unable to process multipart Request due to: " + me.getMessage(), me);
            }
            // MessagingException is the only failure that is rethrown. The SDK version from the
            // invocation context decides between the specific MultipartConfigurationException and
            // the generic CloudInvocationException.
            CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
            if (feature.supported(CloudAdapterSdkFeatureType.MULTIPART_USE_BADREQUEST
                    , CloudAdapterUtil.getSDKVersion(cloudInvocationContext))) {
                throw new MultipartConfigurationException(me);
            } else {
                throw new CloudInvocationException(me);
            }
        } catch (IOException io) {
            // I/O failures are logged and fall through to the null return.
            if (logger != null) {
                logger.logError("Was unable to process multipart Request due to: " + io.getMessage(), io);
            }
        } catch (Exception e) {
            // Any other exception is logged and also ends in a null return.
            if (logger != null) {
                logger.logError("Was unable to process multipart Request due to: " + e.getMessage(), e);
            }
        }
        // Reached for non-multipart requests and after a logged IOException or other exception.
        return null;

    }

    /**
     * Reads the whole stream into a String through CloudAdapterUtil and encodes it with the named
     * charset, for example "UTF-8". Returns null for a null stream or an unsupported charset name.
     */
    private byte[] getBodyFromMultipartRequest(InputStream inputStream, String encoding) {

        if (inputStream == null) {
            return null;
        }
        try {
            return CloudAdapterUtil.getStringFromInputStream(inputStream).getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Overload with no invocation context, which makes every attachment part use the
     * Content-Disposition form that ends in a semicolon.
     */
    public MimeMultipart getMultipartResponse(RESTCloudMessage cloudResponseMessage
            , Map cloudOperationProps, CloudAdapterLoggingService logger) throws IOException
            , MessagingException {
        return getMultipartResponse(cloudResponseMessage, cloudOperationProps, logger, null);
    }

    /**
     * Returns null unless ResponseMediaType starts with multipart. Otherwise the main payload
     * becomes at most one part, chosen by the subtype and by multipartResponsePayloadType, and
     * each non-null attachment is appended after it as its own part. IOException and
     * MessagingException from serialization or part construction propagate to the caller.
     */
    public MimeMultipart getMultipartResponse(RESTCloudMessage cloudResponseMessage
            , Map cloudOperationProps, CloudAdapterLoggingService logger, CloudInvocationContext
            cloudInvocationContext)
            throws IOException, MessagingException {
        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("[RESTTransportServlet] Getting multipart response from "
                    + "CloudResponseMessage having " + cloudResponseMessage
                    .getAttachments().size() + " attachments");
        }

        Object restPayload = cloudResponseMessage.getMessagePayload();
        cloudResponseMessage.getPayloadMessageType();

        byte[] responsePayload = null;
        MimeMultipart multipart = null;

        // ResponseMediaType picks the multipart subtype; multipartResponsePayloadType, read next,
        // picks how the payload is turned into a part.
        String responseMediaType = (String) cloudOperationProps.get("ResponseMediaType");

        // Deploy property for Multipart response
        String configuredResponseMediaType = (String) cloudOperationProps.get("multipartResponsePayloadType");

        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("[RESTTransportServlet] response media type =  " + responseMediaType + " and multipart"
                    + " response payload type = " + configuredResponseMediaType);
        }

        if (responseMediaType != null && responseMediaType.startsWith("multipart")) {

            // A new MimeMultipart defaults to multipart/mixed, so a multipart media type ending in
            // neither mixed nor form-data still yields a mixed message that holds only
            // attachments.
            multipart = new MimeMultipart();

            if (responseMediaType.endsWith("mixed")) {

                multipart.setSubType("mixed");

                // multipartResponsePayloadType must be present on this path, because it is
                // dereferenced without a null check. A value containing json is tested before xml,
                // so a value containing both is treated as JSON.
                if (configuredResponseMediaType.indexOf("json") != -1) {

                    if (restPayload != null) {
                        // A JSON payload is expected as raw bytes, and the cast fails for any
                        // other type.
                        responsePayload = (byte[]) restPayload;

                        // Create part for Multipart
                        MimeBodyPart part = new MimeBodyPart();
                        part.setContent(
                                CloudAdapterUtil.getStringFromInputStream(new ByteArrayInputStream(responsePayload))
                                , "application/json");
                        part.setHeader("Content-Type", "application/json");

                        // Add to multiparts...
                        multipart.addBodyPart(part);

                        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                            logger.logDebug("[RESTTransportServlet] added JSON payload to the "
                                    + "multipart/mixed response message");
                        }

                    }

                } else if (configuredResponseMediaType.indexOf("xml") != -1) {

                    if (restPayload != null) {
                        // An XML payload is expected as a DOM Node; it is serialized to bytes and
                        // then turned back into a String for the part.
                        responsePayload = CloudAdapterUtil.getDomAsBytes((Node) restPayload, null);
                        // Create part for Multipart
                        MimeBodyPart part = new MimeBodyPart();
                        part.setContent(
                                CloudAdapterUtil.getStringFromInputStream(new ByteArrayInputStream(responsePayload))
                                , "application/xml");
                        part.setHeader("Content-Type", "application/xml");

                        // Add to multiparts...
                        multipart.addBodyPart(part);

                        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                            logger.logDebug("[RESTTransportServlet] added XML payload to the "
                                    + "multipart/mixed response message");
                        }

                    }

                }

            }
            // A media type cannot end with both mixed and form-data, so at most one of the two
            // subtype branches runs.
            if (responseMediaType.endsWith("form-data")) {
                multipart.setSubType("form-data");

                if (configuredResponseMediaType.indexOf("json") != -1) {

                    if (restPayload != null) {
                        responsePayload = (byte[]) restPayload;
                        // Create part for Multipart
                        MimeBodyPart part = new MimeBodyPart();
                        part.setContent(
                                CloudAdapterUtil.getStringFromInputStream(new ByteArrayInputStream(responsePayload))
                                , "application/json");
                        part.setHeader("Content-Type", "application/json");

                        // Add to multiparts...
                        multipart.addBodyPart(part);

                        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                            logger.logDebug("[RESTTransportServlet] added JSON payload to the "
                                    + "multipart/form-data response message");
                        }
                    }

                } else if (configuredResponseMediaType.indexOf("xml") != -1) {

                    if (restPayload != null) {
                        responsePayload = CloudAdapterUtil.getDomAsBytes((Node) restPayload, null);
                        // Create part for Multipart
                        MimeBodyPart part = new MimeBodyPart();
                        part.setContent(
                                CloudAdapterUtil.getStringFromInputStream(new ByteArrayInputStream(responsePayload))
                                , "application/xml");
                        part.setHeader("Content-Type", "application/xml");

                        // Add to multiparts...
                        multipart.addBodyPart(part);

                        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                            logger.logDebug("[RESTTransportServlet] added XML payload to the "
                                    + "multipart/form-data response message");
                        }

                    }
                } else if (configuredResponseMediaType.endsWith("form-data") && restPayload instanceof MultivaluedMap<?
                        , ?>) {

                    // Reached only when the payload type ends with form-data, mentions neither
                    // json nor xml, and the payload is a MultivaluedMap. Each key becomes one
                    // text/plain part holding only the key's first value, which must be a String.
                    // Example: {a=[1,2]} yields a single part named a with content 1.
                    Iterator<String> it = ((MultivaluedMap) restPayload).keySet().iterator();

                    while (it.hasNext()) {
                        String theKey = it.next();

                        // Create part for Multipart
                        MimeBodyPart part = new MimeBodyPart();
                        part.setContent((String) ((MultivaluedMap) restPayload).getFirst(theKey), "text/plain");
                        part.setHeader("Content-Disposition", "form-data; name=\"" + theKey + "\"");
                        part.setHeader("Content-Type", "text/plain");

                        // Add to multiparts...
                        multipart.addBodyPart(part);

                        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                            logger.logDebug("[RESTTransportServlet] added form field " + theKey + " = " + (String) ((
                                    MultivaluedMap) restPayload).getFirst(theKey) + " to the multipart/form-data "
                                    + "response message");
                        }
                    }
                }
            }
            // Attachments are added for either subtype, after any payload part, in the map's
            // iteration order.
            Map<String, Attachment> attachmentsMap = cloudResponseMessage.getAttachments();
            if (attachmentsMap != null) {
                for (String fileName : attachmentsMap.keySet()) {
                    Attachment attachment = attachmentsMap.get(fileName);
                    if (attachment != null) {
                        // Create part for Multipart
                        MimeBodyPart part = new MimeBodyPart();
                        AttachmentDataSource ds = new AttachmentDataSource(attachment);
                        part.setDataHandler(new DataHandler(ds));
                        String fileInputHtmlFormFieldName = attachment.getProperty("fileInputHtmlFieldName");
                        // Falls back to the part name when the attachment carries no field name.
                        // Example: an attachment read from field upload keeps name="upload", while
                        // one named report.pdf with no property gets name="report.pdf".
                        if (fileInputHtmlFormFieldName == null || fileInputHtmlFormFieldName.equals("")) {
                            fileInputHtmlFormFieldName = attachment.getPartName();
                        }

                        // SDK versions supporting the feature omit the trailing semicolon from the Content-Disposition header.
                        CloudAdapterFeature feature = CloudAdapterFeature.getInstance(null);
                        // Without an invocation context the SDK version is unknown, so the older
                        // header form is used. Example with field file and part a.pdf: the newer
                        // form is form-data; name="file"; filename="a.pdf", while the older form
                        // has extra spaces before filename and a trailing semicolon.
                        if (cloudInvocationContext != null) {
                            if (feature.supported(CloudAdapterSdkFeatureType
                                            .REMOVE_SEMICOLUMN_FROM_MULTIPART_TRIGGER_RESPONSE
                                    , CloudAdapterUtil.getSDKCreatedVersion(cloudInvocationContext))) {

                                part.setHeader("Content-Disposition", "form-data; name=\""
                                        + fileInputHtmlFormFieldName + "\"; filename=\"" + attachment.getPartName() +
                                        "\"");
                            } else {
                                part.setHeader("Content-Disposition", "form-data; name=\""
                                        + fileInputHtmlFormFieldName + "\";     filename=\"" + attachment.getPartName
                                        () + "\";");
                            }
                        } else {
                            part.setHeader("Content-Disposition", "form-data; name=\""
                                    + fileInputHtmlFormFieldName + "\";     filename=\"" + attachment.getPartName() +
                                    "\";");

                        }

                        // The Content-Encoding header carries the attachment's transfer encoding
                        // value as given.
                        part.setHeader("Content-Type", attachment.getContentType());
                        part.setHeader("Content-Encoding", attachment.getTransferEncoding());

                        // Add to multiparts...
                        multipart.addBodyPart(part);
                        if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                            logger.logDebug("[RESTTransportServlet] added attachment content for attachment " +
                                    attachment.getPartName() + " to the multipart response message");
                        }
                    }

                }

            }
            if (logger != null && logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                logger.logDebug("[RESTTransportServlet] successfully created multipart response.");
            }

        }

        // Null when the response media type was missing or not multipart.
        return multipart;

    }

    /**
     * Returns the first value of the named header with surrounding whitespace trimmed; for
     * example, " application/json " becomes "application/json". Returns null for a null part or
     * name, an absent header, or a MessagingException.
     */
    protected String getFirstValueFromPartHeader(MimeBodyPart part, String name) {
        try {
            if (part == null || name == null) {
                return null;
            }
            String[] ret = part.getHeader(name);
            if (ret == null || ret.length <= 0) {
                return null;
            } else {
                return ret[0].trim();
            }
        } catch (MessagingException e) {
            return null;
        }
    }
}
