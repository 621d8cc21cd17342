/*
 * Holds the byte digest of a password, computed with MessageDigest using an algorithm and
 * character encoding taken from system properties. It converts the digest to and from AuthUtil's
 * string encoding. A main method prints digests of its arguments under several algorithms for
 * comparison.
 */
package com.norvadex.msg.appmsg.auth;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
  * The PwdDigest class is a container that contains the bytes of a password digest.
  *
  */

public class PwdDigest
{
    public PwdDigest(String password) throws AuthException
    {
        digestBytes = makeDigest(password);
    } // PwdDigest

    /**
     * Used by forEncodedString to wrap bytes that are already a digest, without hashing them
     * again.
     */
    private PwdDigest(byte[] digestBytes) throws AuthException
    {
        this.digestBytes = digestBytes;
    } // PwdDigest

    /**
     * Returns the held array itself, so any change a caller makes to it changes this digest.
     */
    public byte[] getBytes()
    {
        return digestBytes;
    } // getBytes

    public String asEncodedString() throws AuthException
    {
        return AuthUtil.encodeString(digestBytes);
    } // asEncodedString

    public static PwdDigest forEncodedString(String encStr) throws AuthException
    {
        return new PwdDigest(AuthUtil.decodeString(encStr));
    } // forEncodedString

    public static byte[] makeDigest(String password) throws AuthException
    {
        return makeDigest(password, digestAlgorithm, pwdEncoding);
    } // makeDigest

    /**
     * Any failure, such as an unknown algorithm name or an unsupported encoding, is rethrown as
     * AuthException.
     */
    private static byte[] makeDigest(final String password, final String digestAlgor, final String pwdEnc) throws AuthException
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgor);
            messageDigest.reset();
            return messageDigest.digest(password.getBytes(pwdEnc));
        }
        catch( Exception e )
        {
            throw new AuthException("Unable to create password digest.", e);
        }
    } // makeDigest

    public static String makeStringEncodedDigest(String password) throws AuthException, UnsupportedEncodingException
    {
        return AuthUtil.encodeString(makeDigest(password));
    } // makeStringEncodedDigest

    public static void main(String[] args)
    {
        // Each argument is digested with four algorithms, always encoded as ISO-8859-1 rather than
        // pwdEncoding, and each digest is shown four ways.
        for ( String pwd : args )
        {
            System.out.println("(\"" + pwd + "\")");
            printDigest(pwd, "MD2", "ISO-8859-1");
            printDigest(pwd, "MD5", "ISO-8859-1");
            printDigest(pwd, "SHA-1", "ISO-8859-1");
            printDigest(pwd, "SHA-256", "ISO-8859-1");
            System.out.println();
        }
    } // main

    private static void printDigest(String pwd, String digestAlgor, String pwdEnc)
    {
        try
        {
            System.out.println("   -> " + digestAlgor);

            byte[] digestBytes = makeDigest(pwd, digestAlgor, pwdEnc);
            // Raw digest bytes are mostly not valid text, so the LATIN1 and ASCII lines can show
            // unprintable or replaced characters; Base64 and hex are the readable forms.
            System.out.println("      -> LATIN1 -> \"" + new String(digestBytes, "ISO-8859-1") + "\"");
            System.out.println("      -> ASCII  -> \"" + new String(digestBytes, "ASCII") + "\"");
            System.out.println("      -> BASE64 -> \"" + new String(Base64.encodeBase64(digestBytes), "ASCII") + "\"");
            System.out.println("      -> HEX    -> \"" + new String(Hex.encodeHex(digestBytes)) + "\"");
        }
        catch( Exception e )
        {
            // A failing algorithm is reported, and the loop moves on to the next one.
            e.printStackTrace();
        }
    } // printDigest

    private final byte[] digestBytes;

    /**
     * Both values are read once at class load, so changing the properties afterwards has no effect
     * on digests made in this JVM.
     */
    public static final String pwdEncoding = System.getProperty("com.norvadex.appmsg.auth.pwd_encoding", "UTF-8");
    public static final String digestAlgorithm = System.getProperty("com.norvadex.appmsg.auth.digest_algorithm", "MD5");

} // PwdDigest
