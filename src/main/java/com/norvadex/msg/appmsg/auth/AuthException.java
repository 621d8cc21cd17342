package com.norvadex.msg.appmsg.auth;

/**
 * Auth Exception: Base Exception definition for the Auth framework.
 */
public class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	/** 
	 * Construct Auth Exception. <br/>
	 */
	public AuthException() { 
		super(); 
	}

	/** 
	 * Construct Auth Exception. <br/>
	 * @param text description
	 */
	public AuthException(String text) { 
		super(text); 
	}

	/** 
	 * Construct Auth Exception. <br/>
	 * @param throwable root cause throwable
	 */
	public AuthException(Throwable throwable) {
		super(throwable);
	}
	
	/** 
	 * Construct Auth Exception. <br/>
	 * @param text description;
	 * @param throwable root cause throwable
	 */
	public AuthException(String text, Throwable throwable) {
		super(text,throwable);
	}
}
