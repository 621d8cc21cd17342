package com.norvadex.msg.util;

import org.apache.log4j.BasicConfigurator;

/**
 * Logging set-up for the command-line programs.
 */
public final class Logging
{
    /**
     * Sends log4j output to the console.
     */
    public static void configure()
    {
        BasicConfigurator.configure();
    }
}
