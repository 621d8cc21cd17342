package com.norvadex.msg.appmsg.auth;

import com.norvadex.msg.appmsg.FilterProducer;
import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerClosedException;
import com.norvadex.msg.appmsg.ProducerException;
import com.norvadex.msg.appmsg.SonicProducer;
import com.norvadex.msg.appmsg.SonicProducerTarget;

import java.util.Properties;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;

/**
 * Auth User: represent authenticated users.<br/>
 * Instances of this class are used to proxy authorized users.  
 */
public class AuthUser {	
	private final Authenticator auth;
	private final String userId;
	private final String userNS;
	private String sessionToken = null;
	private final long timeout; 

	private static XPathFactory xpFactory = XPathFactory.newInstance();
	public static XPathExpression xpUserId;
	public static XPathExpression xpUserNS;
	public static XPathExpression xpAuthToken;
	public static XPathExpression xpSessionToken;
	static {
        try {
			xpUserId = xpFactory.newXPath().compile("/AuthUser/UserId");
			xpUserNS = xpFactory.newXPath().compile("/AuthUser/UserNS");
        	xpAuthToken = xpFactory.newXPath().compile("/AuthUser/AuthToken");
        	xpSessionToken = xpFactory.newXPath().compile("/AuthUser/SessionToken");
        } catch (Exception e) {
			throw new ExceptionInInitializerError(e);
        }
	}

	private class AuthProducer extends FilterProducer {
		private final AuthUser authUser;
		
		public AuthProducer(Producer producer, AuthUser authUser) {
			super(producer);
			this.authUser = authUser;
		}

	    @Override
		public void filterRequestProps(Properties requestProps) {
	    	requestProps.setProperty("IFAST_SESSION_TOKEN", authUser.getSessionToken());
	    }

	    @Override
		public void filterResponseProps(Properties responseProps) {
	    	// Pick up a refreshed session token if the server sent one.
	    	String newToken = responseProps.getProperty("IFAST_SESSION_TOKEN");
	    	if (newToken != null && newToken.length() > 0)
	    		authUser.setSessionToken(newToken);
	    }
	}
	
	/**
	 * Construct Auth User. <br/>
	 * This auth user represent a user not yet logged-on to the server.
	 * @param userId user identification
	 * @param userNS user id name space
	 * @param auth message authenticator
	 * @param timeout message timeout
	 * @throws AuthException
	 */
	public AuthUser(String userId, String userNS, Authenticator auth, long timeout) throws AuthException {
		this.auth = auth;
		this.userId = userId;
		this.userNS = userNS;
		this.timeout = timeout;
	}

	/**
	 * Perform Logon through {@link Authenticator#logon}. <br/>
	 * On success the returned session token is kept by this user.
	 * @param pwdDigest password digest
	 * @return auth response
	 * @throws AuthException
	 * @throws ProducerException
	 * @throws ProducerClosedException
	 */
	public AuthResponse logon(PwdDigest pwdDigest) throws AuthException, ProducerException, ProducerClosedException {
		if (isAuthentic())
			throw new AuthException("AuthUser Logon: User is already authenticated;");	
	
		Document authUserDoc = AuthXML.createAuthUserDoc(userId, userNS, null);
		Object[] authRet = auth.logon(authUserDoc, pwdDigest, timeout);
		
		sessionToken = (String)authRet[1];
		return new AuthResponse((Document)authRet[0]);
	}

	/**
	 * Perform Logon through {@link Authenticator#logon2}. <br/>
	 * On success the returned session token is kept by this user.
	 * @param pwdDigest password digest
	 * @return auth response
	 * @throws AuthException
	 * @throws ProducerException
	 * @throws ProducerClosedException
	 */
	public AuthResponse logon2(PwdDigest pwdDigest) throws AuthException, ProducerException, ProducerClosedException {
		if (isAuthentic())
			throw new AuthException("AuthUser Logon: User is already authenticated;");	
	
		Document authUserDoc = AuthXML.createAuthUserDoc(userId, userNS, null);
		Object[] authRet = auth.logon2(authUserDoc, pwdDigest, timeout);
		
		sessionToken = (String)authRet[1];
		return new AuthResponse((Document)authRet[0]);
	}

	public AuthResponse logon0(PwdDigest pwdDigest) throws AuthException, ProducerException, ProducerClosedException {
		if (isAuthentic())
			throw new AuthException("AuthUser Logon: User is already authenticated;");	
	
		Document authUserDoc = AuthXML.createAuthUserDoc(userId, userNS, null);
		Object[] authRet = auth.logon0(authUserDoc, pwdDigest, timeout);
		
		sessionToken = (String)authRet[1];
		return new AuthResponse((Document)authRet[0]);
	}

	/**
	 * Change password through {@link Authenticator#changePassword}. <br/>
	 * @param oldPwdDigest current password digest 
	 * @param newPassword new password in clear
	 * @return auth response
	 * @throws AuthException
	 * @throws ProducerException
	 * @throws ProducerClosedException
	 */
	public AuthResponse changePassword(PwdDigest oldPwdDigest, String newPassword) throws AuthException, ProducerException, ProducerClosedException {
		Document authUserDoc = AuthXML.createAuthChangePwdDoc(getUserId(), getUserNS());
		return new AuthResponse(auth.changePassword(authUserDoc, oldPwdDigest, newPassword, timeout));
	}

	public AuthResponse changePassword2(PwdDigest oldPwdDigest, String newPassword) throws AuthException, ProducerException, ProducerClosedException {
		Document authUserDoc = AuthXML.createAuthChangePwdDoc(getUserId(), getUserNS());
		return new AuthResponse(auth.changePassword2(authUserDoc, oldPwdDigest, newPassword, timeout));
	}

	/**
	 * Perform Logoff. <br/>
	 * The session token is cleared whatever the outcome.
	 * @return auth response
	 * @throws AuthException
	 * @throws ProducerException
	 * @throws ProducerClosedException
	 */
	public AuthResponse logoff() throws AuthException, ProducerException, ProducerClosedException {
		if(!isAuthentic())
			throw new AuthException("AuthUser Logoff: User is not authenticated;");
		
		try {
			Document authLogoffDoc = AuthXML.createAuthLogoffDoc(getUserId(), getUserNS(), getSessionToken());
			return new AuthResponse(auth.logoff(authLogoffDoc, timeout));
		} finally {
			sessionToken = null;
		}
	}

	/** 
	 * Best effort logoff.  
	 */
	@Override
	public void finalize() {
		try { 
			logoff();
		} catch (Exception e1) {
			// don't care
		}
	}
	
	/**
	 * Check if user is currently authenticated and is a valid proxy.
	 * @return true if authentication occurred
	 */
	public boolean isAuthentic() {		
		if (sessionToken != null)
			return true;
			
		return false;
	}

	/**
	 * Get User Id.
	 * @return user id
	 * @throws AuthException
	 */
	public String getUserId() throws AuthException { 
		return userId; 
	}

	/**
	 * Get User Name Space.
	 * @return user name space
	 * @throws AuthException
	 */
	public String getUserNS() throws AuthException { 
		return userNS; 
	}

	/**
	 * Get session token.
	 * @return session token
	 */
	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * Set session token.
	 * @param newSessionToken new session token to be set
	 */
	public void setSessionToken(String newSessionToken) {
		sessionToken = newSessionToken;
	}

	/**
	 * Decorate provided base producer with an AuthProducer.
	 * This make handle the session token automatically (synchronization).   
	 * @param baseProducer source producer to be decorated
	 * @return decorated producer
	 * @throws AuthException
	 */
	public Producer getProducer(Producer baseProducer) throws AuthException {
		if (!isAuthentic())
			throw new AuthException("AuthUser Logoff: User is not authenticated;");
		
		return new AuthProducer(baseProducer, this);
	}

	// TEST ONLY
	
	public static void main(String[] args) {
		Logger mylog = Logger.getLogger("com.norvadex.msg");	
		mylog.setLevel(Level.DEBUG);
		mylog.addAppender(new ConsoleAppender(new PatternLayout()));	    

		try {
			Producer producerFact = new SonicProducer(
					new SonicProducerTarget("broker.example:26112","Online_Dev.AuthRequest"),	  
					"testuser", "<password>");
						
			Authenticator auth = new Authenticator(producerFact);
			try {
				
				// Test: AUTH user BEGIN.
				AuthUser authUser = new AuthUser("testuser", "ifast.uaa", auth, 20000);
				AuthResponse result = authUser.logon2(new PwdDigest("<new-password>"));
				
		        System.out.println("Logged message: [" + result.getMessageCode() + "]:" + result.getMessage());
		        if (result.hasRejectedStatus()) {
			        System.out.println("Logon failed: [" + result.getMessageCode() + "]:" + result.getMessage());
		        } else {
			        System.out.println("Logged on.");
				
			        System.out.println();
					// Logoff
			        result = authUser.logoff();
			        System.out.println("Logged off.");
			        System.out.println();
			        System.out.println("Logged message: [" + result.getMessageCode() + "]:" + result.getMessage());
		        }
		         
				// Test: AUTH user CHANGEPWD.
		        if (result.getMessageCode().equals("AUTH_CHPWD_REQD")) {
		        	result = authUser.changePassword2(new PwdDigest("<old-password>"), "<new-password>");
			        System.out.println();
			        System.out.println("Logged message: [" + result.getMessageCode() + "]:" + result.getMessage());
			        System.out.println();
		         }
			} finally {
				auth.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
