/*
 * Runs a logon handshake, a logoff and password changes against a Producer, exchanging XML
 * documents through its sendReceive method. Each logon variant first sends the request without an
 * AuthToken. When the reply carries an /AuthResponse/Package, the package is turned into a token
 * using the password digest, and the request is sent a second time. logon decrypts the package
 * into a whole document, logon2 decrypts it into a string, and logon0 strips the encoded digest
 * from its front. One Producer is shared by every call and is closed by close.
 */
package com.norvadex.msg.appmsg.auth;

import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerClosedException;
import com.norvadex.msg.appmsg.ProducerException;

import java.io.UnsupportedEncodingException;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Authenticator
{
    /**
     * Keeps the given producer for all later requests; nothing here opens or checks it.
     */
    public Authenticator(Producer producer)
    {
        this.producer = producer;
    } // Authenticator

    public void close()
    {
        producer.close();
    } // close

    /**
     * Returns an array whose first element is the last response. The second element is the request
     * document in the one-round case, or otherwise the text at AuthUser.xpSessionToken in authDoc.
     * A request that already has an AuthToken skips the first round.
     */
    public Object[] logon(Document authDoc, PwdDigest pwdDigest, long retryMillis) throws AuthException, ProducerException, ProducerClosedException
    {
        if( !AuthXML.exists(authDoc, AuthUser.xpAuthToken) )
        {
            Document respDoc = producer.sendReceive(authDoc, null, retryMillis);
            // 2-way: no AuthResponse, return the ApplMsg as is.
            if( !AuthXML.exists(respDoc, xpAuthResponsePackage) )
                return new Document[] { respDoc, authDoc };

            try
            {
                // The decrypted package replaces the request itself, so the second send carries
                // the document the server encrypted rather than the caller's.
                authDoc = AuthUtil.decryptDoc(AuthXML.getText(respDoc, xpAuthResponsePackage), pwdDigest);
            }
            catch( Exception e )
            {
                // When decryption fails, the original request is resent with an empty AuthToken
                // element added, so the second round still happens.
                authDoc.getDocumentElement().appendChild(authDoc.createElement("AuthToken"));
            }
        }
            
        Document respDoc = producer.sendReceive(authDoc, null, retryMillis);

        // If the second reply has no package, authDoc is still the document just sent, and the
        // session token is read from it.
        if( AuthXML.exists(respDoc, xpAuthResponsePackage) )
            authDoc = AuthUtil.decryptDoc(AuthXML.getText(respDoc, xpAuthResponsePackage), pwdDigest);
        return new Object[] { respDoc, AuthXML.getText(authDoc, AuthUser.xpSessionToken) };
    } // logon

    public Object[] logon2(Document authDoc, PwdDigest pwdDigest, long retryMillis) throws AuthException, ProducerException, ProducerClosedException
    {
        if( !AuthXML.exists(authDoc, AuthUser.xpAuthToken) )
        {
            Document respDoc = producer.sendReceive(authDoc, null, retryMillis);
            // 2-way: no AuthResponse, return the ApplMsg as is.
            if( !AuthXML.exists(respDoc, xpAuthResponsePackage) )
                return new Document[] { respDoc, authDoc };

            Element tokenElem = authDoc.createElement("AuthToken");
            // The token element is added before decrypting, so after a decryption failure the
            // request goes out with an empty AuthToken.
            authDoc.getDocumentElement().appendChild(tokenElem);

            try
            {
                String tokenStr = AuthUtil.decryptStr(AuthXML.getText(respDoc, xpAuthResponsePackage), pwdDigest);
                tokenElem.setTextContent(tokenStr);
            }
            catch( Exception e )
            {
            }
        }
            
        Document respDoc = producer.sendReceive(authDoc, null, retryMillis);

        if( AuthXML.exists(respDoc, xpAuthResponsePackage) )
        {
            String tokenStr = AuthUtil.decryptStr(AuthXML.getText(respDoc, xpAuthResponsePackage), pwdDigest);
            return new Object[] { respDoc, tokenStr };
        }
        else
        {
            // A second reply with no package yields an empty token rather than null.
            return new Object[] { respDoc, "" };
        }
    } // logon2

    public Object[] logon0(Document authDoc, PwdDigest pwdDigest, long retryMillis) throws AuthException, ProducerException, ProducerClosedException
    {
        if( !AuthXML.exists(authDoc, AuthUser.xpAuthToken) )
        {
            Document respDoc = producer.sendReceive(authDoc, null, retryMillis);
            // 2-way: no AuthResponse, return the ApplMsg as is.
            if( !AuthXML.exists(respDoc, xpAuthResponsePackage) )
                return new Document[] { respDoc, authDoc };

            Element tokenElem = authDoc.createElement("AuthToken");
            authDoc.getDocumentElement().appendChild(tokenElem);

            try
            {
                // the package is the encoded digest followed by the token
                String packageStr = AuthXML.getText(respDoc, xpAuthResponsePackage);
                String prefix = AuthUtil.encodeString(pwdDigest.getBytes());
                // When the prefix does not match, the AuthToken element stays empty and is sent
                // that way.
                if(packageStr.startsWith(prefix))
                    tokenElem.setTextContent(packageStr.substring(prefix.length()));

            }
            catch( Exception e )
            {
            }
        }
            
        Document respDoc = producer.sendReceive(authDoc, null, retryMillis);

        if( AuthXML.exists(respDoc, xpAuthResponsePackage) )
        {
           String packageStr = AuthXML.getText(respDoc, xpAuthResponsePackage);
           String prefix = AuthUtil.encodeString(pwdDigest.getBytes());
           if(packageStr.startsWith(prefix))
               return new Object[] { respDoc, packageStr.substring(prefix.length()) };
        }

        // Reached both when the reply has no package and when its prefix does not match the
        // digest.
        return new Object[] { respDoc, "" };
    } // logon0

    public Document logoff(Document authLogoffDoc, long retryMillis) throws ProducerException, ProducerClosedException
    {
        return producer.sendReceive(authLogoffDoc, null, retryMillis);
    } // logoff

    public Document changePassword(Document authChangePwdDoc, PwdDigest oldPwdDigest, String newPassword, long retryMillis)
                throws AuthException, ProducerException, ProducerClosedException
    {
        // The new password is written into Package first, so the serialized bytes that get
        // encrypted include it. The Package text is then overwritten with the ciphertext of the
        // whole document.
        AuthXML.setText(newPassword, authChangePwdDoc, xpAuthChangePwdPackage);
        String pkgString = AuthUtil.encrypt(AuthXML.serializeBytes(authChangePwdDoc), oldPwdDigest);
        AuthXML.setText(pkgString, authChangePwdDoc, xpAuthChangePwdPackage);

        return producer.sendReceive(authChangePwdDoc, null, retryMillis);
    } // changePassword

    public Document changePassword2(Document authChangePwdDoc, PwdDigest oldPwdDigest, String newPassword, long retryMillis)
                throws AuthException, ProducerException, ProducerClosedException
    {
        try
        {
             // Only the new password, as bytes in PwdDigest.pwdEncoding, is encrypted with the old
             // digest; changePassword encrypts the full document instead.
             String pkgString = AuthUtil.encrypt(newPassword.getBytes(PwdDigest.pwdEncoding), oldPwdDigest);
             AuthXML.setText(pkgString, authChangePwdDoc, xpAuthChangePwdPackage);
        }
        catch( UnsupportedEncodingException e )
        {
            throw new AuthException(e);
        }

        return producer.sendReceive(authChangePwdDoc, null, retryMillis);
    } // changePassword2



    private static XPathFactory xpFactory = XPathFactory.newInstance();
    private static XPathExpression xpAuthResponsePackage;
    private static XPathExpression xpAuthChangePwdPackage;

    static
    {
        try
        {
            xpAuthResponsePackage = xpFactory.newXPath().compile("/AuthResponse/Package");
            xpAuthChangePwdPackage = xpFactory.newXPath().compile("/AuthChangePwd/Package");
        }
        catch( Exception e )
        {
            // A malformed expression makes the class fail to load rather than leaving the paths
            // null.
            throw new ExceptionInInitializerError(e);
        }
    } // <static init>

    private final Producer producer;

} // Authenticator
