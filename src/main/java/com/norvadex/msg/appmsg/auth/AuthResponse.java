package com.norvadex.msg.appmsg.auth;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Auth Response: Represent the server response to an Authentication Request.
 */
public class AuthResponse {
	private Document resultDoc;

	private static XPathFactory xpFactory = XPathFactory.newInstance();
	public static XPathExpression xpMessage;
	public static XPathExpression xpMessageCode;
	public static XPathExpression xpStatus;
	static {
        try {
            xpMessage = xpFactory.newXPath().compile("/AuthResponse/Message");
        	xpMessageCode = xpFactory.newXPath().compile("/AuthResponse/Message/@code");
        	xpStatus = xpFactory.newXPath().compile("/AuthResponse/RequestStatus/status");
        } catch (Exception e) {
			throw new ExceptionInInitializerError(e);
        }
	}

	AuthResponse(Document resultDoc) {
		this.resultDoc = resultDoc;
	}

	/**
	 * Get response message. <br/>
	 * @throws AuthException  
	 */
	public String getMessage() throws AuthException {
		return AuthXML.getText(resultDoc, xpMessage);
	}

	/**
	 * Response message code.
	 * @throws AuthException
	 */
	public String getMessageCode() throws AuthException {
		return AuthXML.getText(resultDoc, xpMessageCode);
	}

	/**
	 * Check if response indicates a user rejection. <br/>
	 * @throws AuthException
	 */
	public boolean hasRejectedStatus() throws AuthException {
		return (AuthXML.getText(resultDoc, xpStatus).equalsIgnoreCase("Rejected"));
	}
}
