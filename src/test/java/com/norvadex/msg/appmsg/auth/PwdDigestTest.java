/*
 * Checks PwdDigest and AuthUtil both through their main methods and through direct calls: the
 * forms a digest is printed in and its encoded string, an encrypt and decrypt round trip under one
 * digest, and the AuthException raised for a wrong digest or for empty content.
 */
package com.norvadex.msg.appmsg.auth;

import static org.junit.Assert.*;

import org.junit.Test;

import com.norvadex.msg.StandIn;

public class PwdDigestTest
{
    @Test
    public void pwdDigestPrintsEachDigestInFourForms() throws Exception
    {
        String out = StandIn.output(() -> PwdDigest.main(new String[] { "secret" }));
        assertTrue(out.startsWith("(\"secret\")"));
        assertTrue(out.contains("-> MD5"));
        assertTrue(out.contains("-> BASE64 -> \"Xr3iwEcK8GOQv6kT6hwscZ==\""));
        assertTrue(out.contains("-> HEX    -> \"2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\""));
        // Splitting on the marker gives one more piece than there are markers, so subtracting one
        // counts exactly four LATIN1 lines.
        assertEquals(4, out.split("-> LATIN1").length - 1);
        // The constructor path must give the same base64 text that main printed, so the printed
        // and direct results agree.
        assertEquals("Xr3iwEcK8GOQv6kT6hwscZ==", new PwdDigest("secret").asEncodedString());
    }

    @Test
    public void authUtilDecryptsWhatItEncrypted() throws Exception
    {
        String out = StandIn.output(() -> AuthUtil.main(new String[0]));
        assertTrue(out.contains("Digest           : 5ebe2294ecd0e0f08eab7690d2a6ee69"));
        assertTrue(out.contains("Unpacked         : Encrypt this please!!"));
        PwdDigest digest = new PwdDigest("secret");
        assertEquals("Encrypt this please!!", AuthUtil.decryptStr(AuthUtil.encrypt("Encrypt this please!!".getBytes("UTF-8"), digest), digest));
    }

    @Test
    public void wrongKeyOrEmptyContentIsAnAuthException() throws Exception
    {
        String packaged = AuthUtil.encrypt("Encrypt this please!!".getBytes("UTF-8"), new PwdDigest("secret"));
        try
        {
            // Decrypting under the digest of a different password has to throw AuthException; if
            // it returns normally, the test reaches fail().
            AuthUtil.decrypt(packaged, new PwdDigest("other"));
            fail();
        }
        catch (AuthException expected) {}
        try
        {
            AuthUtil.encrypt(new byte[0], new PwdDigest("secret"));
            fail();
        }
        catch (AuthException expected) {}
    }
}
