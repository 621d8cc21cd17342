package com.norvadex.msg.appmsg;

import static org.junit.Assert.*;

import org.junit.Test;

import com.norvadex.msg.StandIn;
import com.norvadex.msg.appmsg.config.MsgConfig;

public class SonicProducerMapTest
{
    private static MsgConfig config(String applType) throws Exception
    {
        return new MsgConfig(applType, "internal",
                             new SonicProducer(new SonicProducerTarget(StandIn.url(), "CONFIG.REQUEST"), "user", "pwd"),
                             200000L);
    }

    @Test
    public void producersComeFromTheConfiguredServices() throws Exception
    {
        SonicProducerMap map = new SonicProducerMap("user", "pwd", config("ETA"));
        try
        {
            Producer inquiry = map.getProducer("dev1", "ONLINE", "INQUIRY");
            // Whether a service yields a pool or a single SonicProducer comes from the
            // configuration; INQUIRY is expected to be pooled and UPDATE not.
            assertTrue(inquiry instanceof SonicProducerPool);
            assertEquals("inquiry", inquiry.sendReceive("inquiry", null, 5000));
            // Upper-case DEV1 must return the very same pool, so lookups ignore the environment's
            // case and reuse cached producers.
            assertSame(inquiry, map.getProducer("DEV1", "ONLINE", "INQUIRY"));

            Producer update = map.getProducer("dev1", "ONLINE", "UPDATE");
            assertTrue(update instanceof SonicProducer);
            assertEquals("update", update.sendReceive("update", null, 5000));
            // Replies come back on the service's Outbound queue.
            assertEquals("track", map.getProducer("dev1", "ONLINE", "TRACK").sendReceive("track", null, 5000));
            // The application type of the MsgConfig.
            assertEquals("trade", map.getProducer("dev1", "TRADE").sendReceive("trade", null, 5000));

            // Removing by target closes the producer found for it and drops it from the map, so
            // the next inquiry lookup builds a new one.
            map.remove(new SonicProducerTarget(StandIn.url(), "DEV1.ONLINE.INQUIRY"));
            assertTrue(inquiry.isClosed());
            assertNotSame(inquiry, map.getProducer("dev1", "ONLINE", "INQUIRY"));
        }
        finally
        {
            map.close();
        }
    }

    @Test
    public void unknownTargetsAndAClosedMapAreRefused() throws Exception
    {
        SonicProducerMap map = new SonicProducerMap("user", "pwd", config(null));
        // Each triple misses the configuration in a different part; every one must raise
        // ProducerException rather than return a producer.
        for (String[] unknown : new String[][] { { "nowhere", "ONLINE", "INQUIRY" }, { "dev2", "ETA", "TRADE" }, { "dev1", "ONLINE", "NONE" } })
        {
            try
            {
                map.getProducer(unknown[0], unknown[1], unknown[2]);
                fail(unknown[0] + " " + unknown[1] + " " + unknown[2]);
            }
            catch (ProducerException expected) {}
        }
        Producer update = map.getProducer("dev1", "ONLINE", "UPDATE");
        map.close();
        // Closing the map also closes producers it has already handed out.
        assertTrue(update.isClosed());
        try
        {
            // After close, even a target that resolved before is refused, with
            // ProducerClosedException rather than ProducerException.
            map.getProducer("dev1", "ONLINE", "UPDATE");
            fail();
        }
        catch (ProducerClosedException expected) {}
    }
}
