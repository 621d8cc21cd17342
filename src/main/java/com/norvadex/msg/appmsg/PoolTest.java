/*
 * Load test for a ProducerPool. main reads nine positional arguments, builds one pool and calls
 * execute. execute starts threadCount threads that each run a PoolTest against that shared pool.
 * Each PoolTest sends cycleCount small DOM requests with sendReceive and logs its own timing.
 * execute joins all threads and logs overall throughput. main closes the pool only after execute
 * returns.
 */
package com.norvadex.msg.appmsg;

import com.norvadex.msg.util.Logging;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PoolTest
implements Runnable
{
	/**
	 * Private: instances are only made by execute, one per thread, all sharing the same pool.
	 */
	private PoolTest(ProducerPool pool, int cycleCount, long sleepInterval, String envName)
	{
		this.pool = pool;
		this.cycleCount = cycleCount;
		this.sleepInterval = sleepInterval;
		this.envName = envName;
	}
	
    public final void run()
    {
        long time0 = System.currentTimeMillis();
		// Each cycle builds a fresh document and a fresh Properties holding envName. A failure is
		// logged and the loop continues, and an interrupt during the sleep just skips that cycle's
		// send.
		for (int i = 0; i < cycleCount; ++i)
		{
			try
			{
    			// Sleep a bit between messages
    			if (i != 0) Thread.sleep(sleepInterval);

 		    	// Send a document to the server
	    	    Properties props = new Properties();
	    	    props.setProperty("envName", envName);
		        // 5000 ms is passed as the message time-to-live. A null reply is logged instead of
		        // raised.
		        Document resp = pool.sendReceive(createDocument(), props, 5000L);
		        if (resp == null) logger.error("Test failed: Server is not responding.");
			}
			catch (InterruptedException ignore) {
			}
			catch (Exception ex) { logger.error("Test failed.", ex); }
		}
        double elapseTime = (System.currentTimeMillis()-time0)/1000.0;
        // Includes the sleeps, e.g. 12 s over 6 cycles gives 2 s per cycle.
        double avgCycleTime = elapseTime/cycleCount;
        Object[] messageArgs = {Thread.currentThread().getName(), new Double(elapseTime), new Double(avgCycleTime)};
        logger.info(MessageFormat.format("Thread {0} exiting - Elapse time: {1}s. Average Time/Cycle={2}s", messageArgs));
    }

    /**
     * Builds <message><sentBy>class name</sentBy></message> using the Xerces DOM implementation.
     */
    private static Document createDocument()
    {
        Document doc = new DocumentImpl();
        Element root = doc.createElement("message");
        Element item = doc.createElement("sentBy");
        item.appendChild(doc.createTextNode(PoolTest.class.getName()));
        root.appendChild(item);
        doc.appendChild(root);
        return doc;
    }
    
    public static void main(String[] args)
    {
        // Arguments are taken by position without checks, so fewer than nine, or non-numbers in
        // the last four, end main with an exception.
        String brokerUrl      = args[0];
        String queue          = args[1];
        String user           = args[2];
        String password       = args[3];
        String envName        = args[4];
        int    poolSize       = Integer.parseInt(args[5]);
        int    threadCount    = Integer.parseInt(args[6]);
        int    cycleCount     = Integer.parseInt(args[7]);
        long   sleepInterval  = Long.parseLong(args[8]);

        Logging.configure();
		logger = Logger.getLogger(PoolTest.class);
        logger.info("Executing pool test:");
        logger.info("  Broker URL = "+brokerUrl);
        logger.info("  Queue      = "+queue);
        logger.info("  User       = "+user);
        // The password is masked in the log.
        logger.info("  Password   = ********");
        logger.info("  Env. Name  = "+envName);
        logger.info("  Pool Size  = "+poolSize);
        logger.info("  Threads    = "+threadCount);
        logger.info("  Cycles     = "+cycleCount);
        logger.info("  Sleep      = "+sleepInterval);
        
        ProducerPool pool = new SonicProducerPool(poolSize, new SonicProducerTarget(brokerUrl, queue), user, password, 20L);

        try
        {
            execute(pool, threadCount, cycleCount, sleepInterval, envName);
        }
        finally
        {
            // The pool is closed even if execute throws.
            pool.close();
        }
    }
    
    public static void execute(ProducerPool pool, int threadCount, int cycleCount, long sleepInterval, String envName)
    {
        logger.info("Test Case - Thread Count="+threadCount+", Cycles/Thread= "+cycleCount);
        logger.info("    (please wait, this will take some time depending on paramters)");

        Thread[] threads = new Thread[threadCount];
        PoolTest[] clients = new PoolTest[threadCount];
        for (int i = 0; i < threads.length; i++)
        {
			clients[i] = new PoolTest(pool, cycleCount, sleepInterval, envName);
            threads[i] = new Thread(clients[i], "Thread "+i);
        }

        long t0 = System.currentTimeMillis();
        // Spreads thread starts over one sleep interval, e.g. 1000 ms and 4 threads give 250 ms
        // between starts.
        long startInterval = sleepInterval/threadCount;
        try
        {
            // Start the clients with a bit of delay between each
            for (int i = 0; i < threads.length; i++)
            {
                if (i != 0) try {Thread.sleep(startInterval);} catch (InterruptedException ignore) {}
                threads[i].start();
            }

            // Wait the client threads to complete before exiting
            for (int i = 0; i < threads.length; i++)
            {
                // An interrupted join moves on to the next thread, so timing may stop before that
                // thread ends.
                try {threads[i].join();} catch (InterruptedException ignore) {}
            }
        }
        finally
        {
            // Stopping the timer gives the run time of the test.
            double elapseTime = (System.currentTimeMillis()-t0)/1000.0;
            // Example: 4 threads × 10 cycles in 20 s gives 2 cycles/s and 0.5 s/cycle.
            double cps = threadCount*cycleCount/elapseTime;
            Object[] messageArgs = {new Double(elapseTime), new Double(cps), new Double(1.0/cps)};
            logger.info(MessageFormat.format("Test case complete - Elapse time: {0}s. Cycle/s={1}; s/Cycle={2}", messageArgs));
        }
    }

	private final int cycleCount; 
	private final long sleepInterval; 
	private final String envName; 
	private final ProducerPool pool;

	private static Logger logger = Logger.getLogger(PoolTest.class);
}
