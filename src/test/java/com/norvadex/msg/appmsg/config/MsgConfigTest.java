/*
 * Exercises MsgConfig against the config service, reached through a SonicProducer on the StandIn
 * URL and the CONFIG.REQUEST queue. It covers environment lookups and the objects they return, and
 * the on-disk cache that a later MsgConfig reads when its producer is closed. It also uses query
 * counts to show caching, staleness and forced refresh, and runs the application, service and
 * environment-list queries. Environment ids are asked for in either case and come back in lower
 * case, and each test closes the MsgConfig it built.
 */
package com.norvadex.msg.appmsg.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.norvadex.msg.StandIn;
import com.norvadex.msg.appmsg.FilterProducer;
import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerException;
import com.norvadex.msg.appmsg.SonicProducer;
import com.norvadex.msg.appmsg.SonicProducerTarget;

public class MsgConfigTest
{
    static Producer configProducer() throws Exception
    {
        return new SonicProducer(new SonicProducerTarget(StandIn.url(), "CONFIG.REQUEST"), "user", "pwd");
    }

    /** Counts the queries that reach the config service. */
    static class CountingProducer extends FilterProducer
    {
        /**
         * Goes up by one on each filterRequestProps call, so the tests read it as the number of
         * requests sent; a lookup answered from memory leaves it unchanged.
         */
        int queries = 0;

        CountingProducer(Producer producer) { super(producer); }

        /**
         * Leaves the props untouched and only counts.
         */
        @Override
        public void filterRequestProps(Properties props) { queries++; }
    }

    @Test
    public void environmentComesFromTheServiceAndIsCachedOnDisk() throws Exception
    {
        File cacheDir = Files.createTempDirectory("configCache").toFile();
        // cacheDir receives each fetched environment as Environment/<id>.xml, which is checked
        // after close.
        MsgConfig config = new MsgConfig("internal", configProducer(), 200000L, cacheDir);
        // Asked for as DEV1 but returned with id dev1, so the lookup ignores case and the stored
        // id is lower case.
        EnvConfig env = config.getEnvConfig("DEV1");
        assertEquals("dev1", env.getId());
        assertEquals("TA1", env.getTAName());
        assertEquals("NVX", env.getCompanyID());
        assertEquals("SLOT1", env.getSlotName());
        assertEquals("AWDDEV1", env.getAWDWorkArea());
        Properties attrs = env.getMsgAttributes();
        assertEquals("SLOT1", attrs.getProperty("IFAST_SLOT_NAME"));
        assertEquals("dev1", attrs.getProperty("IFAST_ENV_ID"));
        assertEquals("EAST", attrs.getProperty("IFAST_REGION"));

        SrvcConfig inquiry = env.getApplConfig("ONLINE").getSrvcConfig("ONLINE.INQUIRY");
        assertEquals(StandIn.url(), inquiry.getBrokerURLs());
        assertEquals("DEV1.ONLINE.INQUIRY", inquiry.getSendQueue());
        assertNull(inquiry.getReceiveQueue());
        assertEquals(Integer.valueOf(4), inquiry.getPoolSize());
        // The TRACK service is found by type, and its target equals a SonicProducerTarget built
        // from the URL, the log queue and the reply queue.
        assertEquals(new SonicProducerTarget(StandIn.url(), "DEV1.MSGTRACK.LOG", "DEV1.MSGTRACK.REPLY"),
                     env.getApplConfigForType("ONLINE").getSrvcConfigForType("TRACK").getTarget());
        assertEquals("ETA", env.getApplConfigForType("ETA").getId());
        // An unknown environment gives null rather than an exception.
        assertNull(config.getEnvConfig("nowhere"));
        config.close();

        // The file is named after the lower-case id, even though DEV1 was the name asked for.
        assertTrue(new File(cacheDir, "Environment/dev1.xml").isFile());
        // A closed producer answers nothing: the environment must come from the cache folder.
        Producer closed = configProducer();
        closed.close();
        EnvConfig cached = new MsgConfig("internal", closed, 200000L, cacheDir).getEnvConfig("dev1");
        assertEquals("TA1", cached.getTAName());
        // The ETA application's service also comes from the file, so the nested applications and
        // services are stored along with the top-level fields.
        assertEquals("DEV1.ETA.TRADE", cached.getApplConfig("ETA").getSrvcConfig("ETA.TRADE").getSendQueue());
    }

    @Test
    public void staleOrFreshEnvironmentIsAskedForAgain() throws Exception
    {
        // Wrapped in CountingProducer so that every request reaching the service shows in queries.
        CountingProducer producer = new CountingProducer(configProducer());
        MsgConfig config = new MsgConfig("internal", producer, 200000L);
        config.getEnvConfig("dev2");
        config.getEnvConfig("dev2");
        // The second dev2 lookup is answered without a request, so the count stays at one.
        assertEquals(1, producer.queries);
        // Takes the id in either case and returns true because dev2 is held; the next lookup asks
        // again, which raises the count to two.
        assertTrue(config.setEnvConfigStale("DEV2"));
        assertEquals("TA2", config.getEnvConfig("dev2").getTAName());
        // IFAST_ROUTE comes back as the empty string, not null.
        assertEquals("", config.getEnvConfig("dev2").getMsgAttributes().getProperty("IFAST_ROUTE"));
        assertEquals(2, producer.queries);
        // Asks the service even though the held dev2 is current, so the count becomes three.
        config.getFreshEnvConfig("dev2");
        assertEquals(3, producer.queries);
        // Returns false for an environment that was never loaded.
        assertFalse(config.setEnvConfigStale("nowhere"));
        config.close();
    }

    @Test
    public void applicationServiceAndEnvironmentListQueries() throws Exception
    {
        // The extra leading ETA restricts this MsgConfig to that application type, as the
        // environment-list results below show.
        MsgConfig config = new MsgConfig("ETA", "internal", configProducer(), 200000L);
        try
        {
            ApplConfig appl = config.queryApplConfig("ONLINE");
            assertEquals("ONLINE", appl.getApplType());
            assertEquals("DEV1.ONLINE.UPDATE", appl.getSrvcConfig("ONLINE.UPDATE").getSendQueue());
            SrvcConfig srvc = config.querySrvcConfig("ETA.TRADE");
            assertEquals("ISO-8859-1", srvc.getBytesEncoding(null));
            // Returning 2 rather than 10 shows the argument does not override the service's pool
            // size; getUseLimit returns its own argument.
            assertEquals(2, srvc.getPoolSize(10));
            assertEquals(7L, srvc.getUseLimit(7L));
            assertEquals("ETA", config.getApplConfigForEnv("dev1").getId());

            // Only dev1 has an ETA application; only dev2 is TA2's.
            assertEquals("dev1", envIds(config.queryEnvListDoc()));
            try
            {
                // Under the ETA type, TA2's environment has no ETA application, so the query
                // throws ProducerException instead of returning an empty list.
                config.queryEnvListDocForTA("TA2");
                fail();
            }
            catch (ProducerException nothingFound) {}
            // Without a type, the same TA2 query finds dev2.
            MsgConfig anyType = new MsgConfig("internal", configProducer(), 200000L);
            assertEquals("dev2", envIds(anyType.queryEnvListDocForTA("TA2")));
            anyType.close();
        }
        finally
        {
            config.close();
        }
    }

    /**
     * Joins the id attributes of all Environment elements in document order with no separator, so
     * one match reads as its bare id, two as dev1dev2, and none as the empty string.
     */
    private static String envIds(Document doc)
    {
        NodeList envs = doc.getElementsByTagName("Environment");
        String ids = "";
        for (int i = 0; i < envs.getLength(); i++)
            ids += ((Element)envs.item(i)).getAttribute("id");
        return ids;
    }
}
