package com.norvadex.msg.appmsg.auth;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.Session;

import org.junit.Test;

import com.norvadex.msg.StandIn;
import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.SonicProducer;
import com.norvadex.msg.appmsg.SonicProducerTarget;

import progress.message.jclient.QueueConnectionFactory;

public class AuthUserTest
{
    /**
     * Every call makes a new producer and AuthUser, so no logon state carries over from an earlier
     * user("...") call.
     */
    private static AuthUser user(String userId) throws Exception
    {
        Producer producer = new SonicProducer(new SonicProducerTarget(StandIn.url(), "AUTH.REQUEST"), userId, "pwd");
        return new AuthUser(userId, "ifast.uaa", new Authenticator(producer), 5000);
    }

    @Test
    public void logon2ThenLogoff() throws Exception
    {
        AuthUser alice = user("alice");
        AuthResponse logon = alice.logon2(new PwdDigest("wonder"));
        assertFalse(logon.hasRejectedStatus());
        assertEquals("AUTH_OK", logon.getMessageCode());
        assertTrue(alice.isAuthentic());
        assertTrue(alice.getSessionToken().length() > 0);

        AuthResponse logoff = alice.logoff();
        assertFalse(logoff.hasRejectedStatus());
        assertEquals("AUTH_LOGGED_OFF", logoff.getMessageCode());
        // logoff is expected to drop the session token.
        assertNull(alice.getSessionToken());
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRejected() throws Exception
    {
        AuthResponse logon = user("alice").logon2(new PwdDigest("wrong"));
        assertTrue(logon.hasRejectedStatus());
        assertEquals("AUTH_FAILED", logon.getMessageCode());
        // An unknown user is rejected like a wrong password.
        assertTrue(user("nobody").logon2(new PwdDigest("wonder")).hasRejectedStatus());
    }

    @Test
    public void logonAndLogon0SpeakTheOlderVersions() throws Exception
    {
        try
        {
            // The property is cleared in finally so other tests do not run with it set.
            System.setProperty("logon", "1");
            AuthUser alice = user("alice");
            assertEquals("AUTH_OK", alice.logon(new PwdDigest("wonder")).getMessageCode());
            assertEquals("AUTH_LOGGED_OFF", alice.logoff().getMessageCode());
            assertTrue(user("alice").logon(new PwdDigest("wrong")).hasRejectedStatus());

            System.setProperty("logon", "0");
            alice = user("alice");
            assertEquals("AUTH_OK", alice.logon0(new PwdDigest("wonder")).getMessageCode());
            assertEquals("AUTH_LOGGED_OFF", alice.logoff().getMessageCode());
            assertTrue(user("alice").logon0(new PwdDigest("wrong")).hasRejectedStatus());
        }
        finally
        {
            System.clearProperty("logon");
        }
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception
    {
        // Only this test changes bob's and carol's passwords; the tests that log on do so as
        // alice, so the changes affect nothing else.
        AuthResponse change = user("bob").changePassword2(new PwdDigest("builder"), "rebuilt");
        assertEquals("AUTH_PWD_CHANGED", change.getMessageCode());
        assertFalse(user("bob").logon2(new PwdDigest("rebuilt")).hasRejectedStatus());
        assertTrue(user("bob").logon2(new PwdDigest("builder")).hasRejectedStatus());

        assertEquals("AUTH_PWD_CHANGED", user("carol").changePassword(new PwdDigest("singer"), "songwriter").getMessageCode());
        assertFalse(user("carol").logon2(new PwdDigest("songwriter")).hasRejectedStatus());
        // carol's old password no longer works, so a second change made with it is rejected.
        assertTrue(user("carol").changePassword(new PwdDigest("singer"), "again").hasRejectedStatus());
    }

    @Test
    public void producerCarriesTheSessionToken() throws Exception
    {
        AuthUser alice = user("alice");
        alice.logon2(new PwdDigest("wonder"));
        String token = alice.getSessionToken();
        // getProducer wraps the given producer so that each message carries the session token as
        // the IFAST_SESSION_TOKEN property.
        Producer producer = alice.getProducer(new SonicProducer(new SonicProducerTarget(StandIn.url(), "ECHO"), "alice", "pwd"));
        Properties props = new Properties();
        assertEquals("hello", producer.sendReceive("hello", props, 5000));
        // The echoed reply's String properties are copied into props, which is how the token that
        // was sent becomes visible here.
        assertEquals(token, props.getProperty("IFAST_SESSION_TOKEN"));
        assertEquals(token, alice.getSessionToken());

        // No responder reads AUTH.SENT, so the one-way message waits there for the plain JMS
        // consumer below.
        producer = alice.getProducer(new SonicProducer(new SonicProducerTarget(StandIn.url(), "AUTH.SENT"), "alice", "pwd"));
        producer.send("one way", new Properties());
        QueueConnection connection = new QueueConnectionFactory(StandIn.url(), "alice", "pwd").createQueueConnection();
        try
        {
            connection.start();
            Session session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Message sent = session.createConsumer(session.createQueue("AUTH.SENT")).receive(5000);
            assertEquals(token, sent.getStringProperty("IFAST_SESSION_TOKEN"));
        }
        finally
        {
            // Cleanup runs even if the token check fails: the raw connection, then the wrapped
            // producer, then alice's logoff.
            connection.close();
            producer.close();
            alice.logoff();
        }
    }

    @Test
    public void callsOutOfTurnAreAuthExceptions() throws Exception
    {
        AuthUser carol = user("carol");
        try
        {
            // logoff before any logon must raise AuthException.
            carol.logoff();
            fail();
        }
        catch (AuthException expected) {}
        try
        {
            // Without a logon, getProducer also raises AuthException.
            carol.getProducer(null);
            fail();
        }
        catch (AuthException expected) {}
        AuthUser alice = user("alice");
        alice.logon2(new PwdDigest("wonder"));
        try
        {
            // A second logon2 while already logged on is refused.
            alice.logon2(new PwdDigest("wonder"));
            fail();
        }
        catch (AuthException expected) {}
        alice.logoff();
    }
}
