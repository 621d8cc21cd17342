package com.norvadex.msg.appmsg;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.w3c.dom.Document;

import com.norvadex.msg.StandIn;

public class SonicProducerTest
{
    private static SonicProducerTarget echo() throws Exception
    {
        return new SonicProducerTarget(StandIn.url(), "ECHO");
    }

    /** Defaults are sent as properties; only the reply's properties copied back land in props itself. */
    private static Properties props()
    {
        Properties defaults = new Properties();
        defaults.setProperty("envName", "dev1");
        return new Properties(defaults);
    }

    @Test
    public void everyPayloadMakesTheRoundTripWithItsProperties() throws Exception
    {
        SonicProducer producer = new SonicProducer(echo(), "user", "pwd", SonicProducer.NO_USE_LIMIT, "ISO-8859-1");
        try
        {
            Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            dom.appendChild(dom.createElement("Ping")).setTextContent("dom");
            Properties props = props();
            assertEquals("dom", producer.sendReceive(dom, props, 5000).getDocumentElement().getTextContent());
            // get bypasses defaults, so dev1 is found only if sendReceive wrote the echoed reply's
            // envName property into props.
            assertEquals("dev1", props.get("envName"));

            props = props();
            org.dom4j.Document dom4j = DocumentHelper.parseText("<Ping>dom4j</Ping>");
            assertEquals("dom4j", producer.sendReceive(dom4j, props, 5000).getRootElement().getText());
            assertEquals("dev1", props.get("envName"));

            assertEquals("text", producer.sendReceive("text", null, 5000));
            // 0xE9 decodes to one character in ISO-8859-1 and encodes back to the same byte, so
            // the array survives the text round trip.
            byte[] latin1 = { 'c', 'a', 'f', (byte)0xE9 };
            assertArrayEquals(latin1, producer.sendReceive(latin1, props(), 5000));
            // A one-way send returns the assigned message ID, which must not be null.
            assertNotNull(producer.send("one way", props()));
        }
        finally
        {
            producer.close();
        }
    }

    @Test
    public void replyOnTheReceiveQueueIsPickedByCorrelation() throws Exception
    {
        SonicProducer producer = new SonicProducer(new SonicProducerTarget(StandIn.url(), "ECHO", "ECHO.REPLY"), "user", "pwd");
        try
        {
            // Two calls in a row on the shared ECHO.REPLY queue; each must get its own reply,
            // chosen by correlation ID.
            assertEquals("first", producer.sendReceive("first", null, 5000));
            assertEquals("second", producer.sendReceive("second", null, 5000));
        }
        finally
        {
            producer.close();
        }
    }

    @Test
    public void msgErrorReplyRaisesProducerException() throws Exception
    {
        String error = "<MsgError><Origin>Echo</Origin><Message>went wrong</Message></MsgError>";
        SonicProducer producer = new SonicProducer(echo(), "user", "pwd");
        try
        {
            try
            {
                producer.sendReceive(DocumentHelper.parseText(error), null, 5000);
                fail();
            }
            catch (ProducerException ex)
            {
                // The MsgError reply is expected to surface as origin, a colon, then the message.
                assertEquals("Echo: went wrong", ex.getMessage());
            }
            try
            {
                producer.sendReceive(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(error))), null, 5000);
                fail();
            }
            catch (ProducerException ex)
            {
                assertEquals("Echo: went wrong", ex.getMessage());
            }
        }
        finally
        {
            producer.close();
        }
    }

    @Test
    public void noAnswerGivesNullAfterTimeToLive() throws Exception
    {
        // Nothing consumes NOBODY, so the request expires unanswered.
        SonicProducer producer = new SonicProducer(new SonicProducerTarget(StandIn.url(), "NOBODY"), "user", "pwd");
        long t0 = System.currentTimeMillis();
        assertNull(producer.sendReceive("anyone?", null, 500));
        // receive waits the full 500 ms; checking for 450 leaves a margin for clock granularity.
        assertTrue(System.currentTimeMillis() - t0 >= 450);
        producer.close();
    }

    @Test
    public void callsPastTheUseLimitAreStillAnswered() throws Exception
    {
        // With a limit of 2, useCount has reached 2 before calls 3 and 5, so each of those first
        // rebuilds the connection, and the echo must still answer them.
        SonicProducer producer = new SonicProducer(echo(), "user", "pwd", 2, SonicProducer.DEFAULT_BYTES_ENCODING);
        for (int i = 0; i < 5; i++)
            assertEquals("call " + i, producer.sendReceive("call " + i, null, 5000));
        producer.close();
    }

    @Test
    public void closedProducerAndPoolRefuseCalls() throws Exception
    {
        SonicProducer producer = new SonicProducer(echo(), "user", "pwd");
        producer.close();
        // A second close must be harmless.
        producer.close();
        assertTrue(producer.isClosed());
        try
        {
            producer.send("late", null);
            fail();
        }
        catch (ProducerClosedException expected) {}

        // A pool of two with a use limit of 10 per producer.
        SonicProducerPool pool = new SonicProducerPool(2, echo(), "user", "pwd", 10);
        assertEquals("pooled", pool.sendReceive("pooled", null, 5000));
        pool.close();
        assertTrue(pool.isClosed());
        try
        {
            pool.sendReceive("late", null, 5000);
            fail();
        }
        catch (ProducerClosedException expected) {}
    }

    @Test
    public void unreachableBrokerIsAProducerException() throws Exception
    {
        try
        {
            // Port 1 has no broker, so connect fails inside the constructor.
            new SonicProducer(new SonicProducerTarget("tcp://localhost:1", "ECHO"), "user", "pwd");
            fail();
        }
        catch (ProducerException expected) {}
    }

    @Test
    public void poolTestThreadsShareAPoolOfTwo() throws Exception
    {
        final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            // Collects events at ERROR and above from every logger while the threads run; the test
            // fails if any were logged.
            protected void append(LoggingEvent event) { if (event.getLevel().isGreaterOrEqual(Level.ERROR)) errors.add(event); }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        Logger.getRootLogger().addAppender(appender);
        ProducerPool pool = new SonicProducerPool(2, echo(), "user", "pwd", 3);
        try
        {
            PoolTest.execute(pool, 4, 5, 20, "dev1");
        }
        finally
        {
            pool.close();
            // Removed in finally so later tests' log events are not collected into this list.
            Logger.getRootLogger().removeAppender(appender);
        }
        assertTrue(errors.isEmpty());
    }
}
