package com.norvadex.msg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.Broker;

/**
 * Starts the stand-in broker once per test run, in-process, on a free port, serving ECHO, on
 * CONFIG.REQUEST stubs/ServiceConfig.xml pointed at that port, and on AUTH.REQUEST the users alice,
 * bob and carol; and captures what a program prints.
 */
public final class StandIn
{
    private static String url;

    public static synchronized String url() throws Exception
    {
        if (url == null)
        {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
            File config = File.createTempFile("ServiceConfig", ".xml");
            config.deleteOnExit();
            Files.writeString(config.toPath(), Files.readString(Paths.get("stubs/ServiceConfig.xml"))
                                                    .replace("localhost:2506", "localhost:" + port));
            File users = File.createTempFile("users", ".properties");
            users.deleteOnExit();
            Files.writeString(users.toPath(), "alice=wonder\nbob=builder\ncarol=singer\n");
            Broker.start(new String[] { String.valueOf(port), "ECHO,CONFIG.REQUEST,AUTH.REQUEST", config.getPath(), users.getPath() });
            url = "tcp://localhost:" + port;
        }
        return url;
    }

    public interface Program { void run() throws Exception; }

    public static String output(Program program) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try
        {
            program.run();
        }
        finally
        {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }
}
