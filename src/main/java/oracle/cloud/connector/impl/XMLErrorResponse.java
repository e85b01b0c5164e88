/*
 * Holds a status code and message set once in the constructor. It implements each
 * HTTPErrorResponse callback with an empty body, so a call leaves the request and the response
 * wrapper untouched and returns without throwing.
 */
package oracle.cloud.connector.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

public class XMLErrorResponse implements HTTPErrorResponse {

	private int code;
	private String msg;


	/**
	 * Stores both values without checks, so a null message is kept as is.
	 */
	public XMLErrorResponse(int code, String msg){
		this.code  = code;
		this.msg = msg;
	}
	
	@Override
	public void respondWithNotAutorized401(HttpServletRequest httpServletRequest,
			HttpServletResponseWrapper httpServletResponseWrapper,
			Exception ex) throws IOException {

	}

	@Override
	public void respondWithNotFound404(HttpServletRequest httpServletRequest,
			HttpServletResponseWrapper httpServletResponseWrapper,
			Exception ex) throws IOException {

	}

	@Override
	public void respondWithNotFound405(HttpServletRequest httpServletRequest,
			HttpServletResponseWrapper httpServletResponseWrapper,
			Exception ex) throws IOException {

	}

	@Override
	public void respondWithInternalServerError500(HttpServletRequest httpServletRequest,
			HttpServletResponseWrapper httpServletResponseWrapper,
			Exception ex) throws IOException {

	}

	@Override
	public void respondWithBadData400(HttpServletRequest httpServletRequest,
			HttpServletResponseWrapper httpServletResponseWrapper,
			Exception ex) throws IOException {

	}

	/**
	 * This callback declares any Exception rather than IOException, so callers must handle the
	 * broader type, although the body throws none.
	 */
	@Override
	public void respondWithDefaultReason(HttpServletRequest httpServletRequest,
			HttpServletResponseWrapper httpServletResponseWrapper,
			Exception ex) throws Exception {

	}

}
