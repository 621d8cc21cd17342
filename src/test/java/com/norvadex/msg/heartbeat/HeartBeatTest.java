/*
 * Runs HeartBeat in-process against the dev1 environment and checks what it logs. run sets the
 * system properties HeartBeat reads, captures everything sent to the root logger during execute,
 * and returns that text. One test runs it three times over a single home folder, so later runs
 * find the config the first run cached. The other test starts HeartBeatStart in a separate JVM
 * without envName and checks its exit status and message.
 */
package com.norvadex.msg.heartbeat;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.norvadex.msg.StandIn;

public class HeartBeatTest
{
    /** Runs HeartBeat with the system properties HeartBeatStart sets, and returns what it logged. */
    private static String run(File homeDir, String service) throws Exception
    {
        // System properties are JVM-wide and stay set after run returns; every one is set again on
        // each call, and service is cleared when null, so no earlier run's value leaks into the
        // next.
        System.setProperty("homeDir", homeDir.getPath());
        System.setProperty("configUrl", StandIn.url());
        System.setProperty("configQueue", "CONFIG.REQUEST");
        System.setProperty("userId", "user");
        System.setProperty("password", "pwd");
        System.setProperty("timeout", "5000");
        System.setProperty("envName", "dev1");
        System.setProperty("logDir", new File(homeDir, "logs").getPath());
        if (service == null) System.clearProperty("service"); else System.setProperty("service", service);

        StringWriter log = new StringWriter();
        // The %m%n pattern keeps only the message and a line end, so assertions can match message
        // text without timestamps or levels.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        try
        {
            new HeartBeat().execute();
        }
        finally
        {
            // Removed in finally so that a failing execute does not leave the appender collecting
            // other tests' logging.
            Logger.getRootLogger().removeAppender(appender);
        }
        return log.toString();
    }

    @Test
    public void everyServiceOfTheEnvironmentAnswers() throws Exception
    {
        File homeDir = Files.createTempDirectory("heartbeat").toFile();
        // With no service property, every service of dev1 is tested.
        String log = run(homeDir, null);
        for (String service : new String[] { "ONLINE.INQUIRY", "ONLINE.UPDATE", "MSGTRACK.LOG", "ETA.TRADE", "DOCS.INDEX" })
            assertTrue(service, log.contains("NVX HeartBeat test successful " + service));
        assertTrue(log.contains("<HeartBeatReq><ServiceName>ONLINE.INQUIRY</ServiceName><EnvName>dev1</EnvName><RequestHeader><clientCode>NVX</clientCode></RequestHeader></HeartBeatReq>"));
        assertTrue(log.contains("<HeartBeatReq><ServiceName>ETA.TRADE</ServiceName><EnvName>dev1</EnvName><ReceiverNetworkAddr>NVXHEART</ReceiverNetworkAddr><CompanyIDValue>NVX</CompanyIDValue></HeartBeatReq>"));
        assertTrue(log.contains("<HeartBeatReq><ServiceName>MSGTRACK.LOG</ServiceName></HeartBeatReq>"));
        assertTrue(log.contains("HeartBeat test messaging complete"));
        // The first run caches the config under cachedConfig and writes heartbeat.log under the
        // logDir that run set.
        assertTrue(new File(homeDir, "cachedConfig/dev1.xml").isFile());
        assertTrue(new String(Files.readAllBytes(new File(homeDir, "logs/heartbeat.log").toPath()), "UTF-8")
                   .contains("HeartBeat test successful DOCS.INDEX"));

        // The lower-case name still matches ONLINE.INQUIRY; this run loads the cached config and
        // tests only that service.
        log = run(homeDir, "online.inquiry");
        assertTrue(log.contains("Loading Heartbeat config doc from local source"));
        assertTrue(log.contains("NVX HeartBeat test successful ONLINE.INQUIRY"));
        assertFalse(log.contains("ETA.TRADE"));

        log = run(homeDir, "NOPE");
        assertTrue(log.contains("NOPE service not found in config doc for dev1"));
    }

    @Test
    public void missingEnvNameEndsWithAFailureStatus() throws Exception
    {
        // Only six arguments are passed and no envName; stderr is merged into stdout so the
        // message can be read from one stream.
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                           HeartBeatStart.class.getName(), "/tmp/hb", "tcp://localhost:1", "CONFIG.REQUEST", "user", "pwd", "5000")
                        .redirectErrorStream(true).start();
        String out = new String(start.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(1, start.waitFor());
        assertTrue(out.contains("envName is required"));
    }
}
