/*
 * Defines how an HTTP error reply is written into a servlet response wrapper. There is one method
 * for each status that RESTError.getResponse singles out, plus a fallback for all other codes.
 * Each method receives the original request and the exception behind the error.
 */
package oracle.cloud.connector.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

public interface HTTPErrorResponse {
	void respondWithNotAutorized401(HttpServletRequest request,
	                               HttpServletResponseWrapper responseWrapper,
	                               Exception reason) throws IOException;

	void respondWithNotFound404(HttpServletRequest request,
	                                 HttpServletResponseWrapper responseWrapper,
	                                 Exception reason) throws IOException;

	void respondWithNotFound405(HttpServletRequest request,
	                                 HttpServletResponseWrapper responseWrapper,
	                                 Exception reason) throws IOException;


	void respondWithInternalServerError500(
	                                           HttpServletRequest request,
	                                           HttpServletResponseWrapper responseWrapper,
	                                           Exception reason) throws IOException;

	void respondWithBadData400(HttpServletRequest request,
	                                 HttpServletResponseWrapper responseWrapper,
	                                 Exception reason) throws IOException;

	/**
	 * Fallback for codes without their own method. Unlike the others, it may throw any Exception,
	 * and RESTError.getResponse passes that on to its caller.
	 */
	void respondWithDefaultReason(HttpServletRequest request,
	                                 HttpServletResponseWrapper responseWrapper,
	                                 Exception reason) throws Exception;

}
