package com.norvadex.msg.appmsg.config;

import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerClosedException;
import com.norvadex.msg.appmsg.ProducerException;
import com.norvadex.msg.appmsg.SonicProducer;
import com.norvadex.msg.appmsg.SonicProducerTarget;
import com.norvadex.msg.util.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Facility for Relatus Messsaging configuration data in service
 * configuration documents.
 **/
// This facility (at least the fresh-cached portion) is NOT thread
// safe.

public class MsgConfig
{
    /**
     * Create a new Relatus Messaging configuration facility.
     * @param applType
     *        Type of application using this facility.
     * @param locId
     *        Location Id used to disambiguate broker locations.
     * @param configProducer
     *        Producer to communicate with Relatus Messaging
     *        configuration management service.
     * @param staleMillis
     *        The number of milliseconds by which configuration data
     *        are considered to be stale.
     * @param cacheDir
     *        Cache directory to store locally-cached configuration
     *        data.
     * @throws IOException
     *         If a problem occurs loading the cache state from the
     *         cache directory.
     **/
    public MsgConfig (final String applType, final String locId,
                      Producer configProducer,
                      long staleMillis, File cacheDir)
        throws IOException
    {
        this.applType = applType;
        this.configProducer = configProducer;
        // The three factories share the producer, location id and stale period. Each one binds an
        // element name and an id name to the matching config class through create.
        envConfigFactory =
            new ConfigFactory<EnvConfig> ("Environment", "EnvId",
                                          configProducer, locId, staleMillis)
            {
                protected EnvConfig create (String id, Document doc,
                                            String locId, long createTime,
                                            long staleTime)
                    throws XPathExpressionException
                {
                    return new EnvConfig (id, doc, locId, createTime, staleTime);
                }
            };
        applConfigFactory =
            new ConfigFactory<ApplConfig> ("Application", "ApplId",
                                           configProducer, locId, staleMillis)
            {
                protected ApplConfig create (String id, Document doc,
                                             String locId, long createTime,
                                             long staleTime)
                    throws XPathExpressionException
                {
                    return new ApplConfig (id, doc, locId, createTime, staleTime);
                }
            };
        srvcConfigFactory =
            new ConfigFactory<SrvcConfig> ("Service", "SrvcId",
                                           configProducer, locId, staleMillis)
            {
                protected SrvcConfig create (String id, Document doc,
                                             String locId, long createTime,
                                             long staleTime)
                    throws XPathExpressionException
                {
                    return new SrvcConfig (id, doc, locId, createTime, staleTime);
                }
            };
        // Only environment configs have a local cache. Application and service lookups always go
        // through their factory. A null cacheDir means no local caching.
        envConfigCache = new ConfigCache<EnvConfig> (envConfigFactory,
                                                     cacheDir);
    }


    /**
     * Create a new Relatus Messaging configuration facility.  Local caching
     * is not used.
     * @param configProducer
     *        Producer to communicate with Relatus Messaging
     *        configuration management service.
     * @param staleMillis
     *        The number of milliseconds by which configuration data
     *        are considered to be stale.
     * @throws IOException
     *         If a problem occurs loading the cache state from the
     *         cache directory.
     **/
    public MsgConfig (final String applType, final String locId,
                      Producer configProducer, long staleMillis)
        throws IOException
    {
        // Passing a null cache directory turns local caching off.
        this (applType, locId, configProducer, staleMillis, null);
    }


    /**
     * Create a new Relatus Messaging configuration facility.
     * @param configProducer
     *        Producer to communicate with Relatus Messaging
     *        configuration management service.
     * @param staleMillis
     *        The number of milliseconds by which configuration data
     *        are considered to be stale.
     * @throws IOException
     *         If a problem occurs loading the cache state from the
     *         cache directory.
     **/
    public MsgConfig (final String locId, Producer configProducer,
                      long staleMillis)
        throws IOException
    {
        // A null application type leaves ApplType out of the environment list query and makes
        // getApplConfigForEnv match nothing.
        this (null, locId, configProducer, staleMillis, null);
    }


    /**
     * Create a new Relatus Messaging configuration facility.
     * @param configProducer
     *        Producer to communicate with Relatus Messaging
     *        configuration management service.
     * @param staleMillis
     *        The number of milliseconds by which configuration data
     *        are considered to be stale.
     * @param cacheDir
     *        Cache directory to store locally-cached configuration
     *        data.
     * @throws IOException
     *         If a problem occurs loading the cache state from the
     *         cache directory.
     **/
    public MsgConfig (final String locId, Producer configProducer,
                      long staleMillis, File cacheDir)
        throws IOException
    {
        this (null, locId, configProducer, staleMillis, cacheDir);
    }


    /**
     * Retrieve configuration for a specific application on a
     * particular environment.  The application type is pre-determined
     * based on the type of application with which this MsgConfig
     * instance is associated.
     *
     * @return ApplConfig for the specified environment ID and this
     * MsgConfig instance's application type.
     **/
    public ApplConfig getApplConfigForEnv
                            (final String envId) // NOT thread safe!
        throws ParserConfigurationException, XPathExpressionException
    {
        // A null applType matches no application. An unknown environment gives a null EnvConfig,
        // and so a null result.
        EnvConfig envConfig = getEnvConfig (envId);
        return envConfig == null ? null : envConfig.getApplConfigForType (applType);
    }


    /**
     * Set environment configuration data for the specified EnvId to
     * stale in the local configuration cache if any data are present
     * for that environment.
     *
     * @return True if any cached data for the specified environment
     * was made stale; false if the data were already stale or did not
     * exist.
     *
     * @throws XPathExpressionException upon error parsing the
     * document obtained from the cache or producer.
     * @throws ParserConfigurationException upon error parsing document
     * obtained from the producer.
     **/
    public boolean setEnvConfigStale (String envId)
        throws ParserConfigurationException, XPathExpressionException
    {
        // Environment ids are lower-cased before reaching the cache, so lookups ignore case. A
        // null envId throws NullPointerException.
        return envConfigCache.setStale (envId.toLowerCase());
    }


    /**
     * Retrieve fresh configuration for a specific environment.  If
     * fresh local cache data are available, they are returned;
     * otherwise stale data from the local cache (if any) will be
     * replaced transparently with data from the producer.
     *
     * @param envId
     *        EnvId for which configuration data are requested.
     * @return EnvConfig for the specified environment ID, or null if
     * no configuration is available for the specified enviromnent.
     *
     * @throws XPathExpressionException
     *         Upon error parsing the document obtained from the cache
     *         or producer.
     * @throws ParserConfigurationException
     *         Upon error parsing document obtained from the producer.
     **/
    public EnvConfig getFreshEnvConfig (String envId) // NOT thread safe!
        throws ParserConfigurationException, XPathExpressionException
    {
        // Only this path replaces stale cached data. getEnvConfig returns stale data unchanged.
        return envConfigCache.getFresh (envId.toLowerCase());
    }


    /**
     * Retrieve configuration for a specific environment.  This
     * method is identical to <code>getFreshEnvConfig</code> except
     * that the cache data for the specified environment are returned
     * without an attempt to refresh that data if it's stale.  If
     * there are no cached data for the specified ID, that data are
     * obtained from the service provider nonetheless.
     *
     * @param envId
     *        EnvId for which configuration data are requested.
     * @return EnvConfig for the specified environment ID, or null if
     * no configuration is available for the specified enviromnent.
     *
     * @throws XPathExpressionException
     *         Upon error parsing the document obtained from the cache
     *         or producer.
     * @throws ParserConfigurationException
     *         Upon error parsing document obtained from the producer.
     **/
    public EnvConfig getEnvConfig (String envId) // NOT thread safe!
        throws ParserConfigurationException, XPathExpressionException
    {
        return envConfigCache.get (envId.toLowerCase());
    }


    /**
     * Query for configuration data for a specific environment.
     * @param envId
     *        EnvId for which configuration data are requested.
     * @return EnvConfig for the specified environment ID, or null if
     * no configuration is available for the specified enviromnent.
     **/
    public EnvConfig queryEnvConfig (String envId) // NOT thread safe!
        throws ParserConfigurationException,
               ProducerException, ProducerClosedException,
               XPathExpressionException
    {
        // This goes straight to the factory, so the local cache is neither read nor updated.
        return envConfigFactory.query (envId.toLowerCase());
    }


    /**
     * Query for configuration data for a specific application.  Fresh
     * local cache data are not used.
     * @param applId AppId for which configuration data are requested.
     * @return ApplConfig for the specified application, or <CODE>null</CODE>
     *         if no application exists for the specified ID.
     **/
    public ApplConfig queryApplConfig (String applId)
        throws ParserConfigurationException,
               ProducerException, ProducerClosedException,
               XPathExpressionException
    {
        // Application ids are passed through unchanged, so unlike environment ids they are
        // case-sensitive. There is no local cache, and every call goes to the factory.
        return applConfigFactory.query (applId);
    }


    /**
     * Query for configuration data for a specific service.  Fresh
     * local cache data are not used.
     * @param srvcId SrvcId for which configuration data are requested.
     * @return SrvcConfig for the specified service, or <CODE>null</CODE>
     *         if no service exists for the specified ID.
     **/
    public SrvcConfig querySrvcConfig (String srvcId)
        throws ParserConfigurationException,
               ProducerException, ProducerClosedException,
               XPathExpressionException
    {
        return srvcConfigFactory.query (srvcId);
    }


    /**
     * Query for a configuration document describing all available
     * environments.  This is functionally equivalent to
     * <CODE>queryEnvListDoc (null)</CODE>.
     **/
    public Document queryEnvListDoc()
        throws ParserConfigurationException,
               ProducerException, ProducerClosedException
    {
        return queryEnvListDoc (null);
    }


    /**
     * Query for a configuration document describing environments for
     * a specific TA.
     **/
    public Document queryEnvListDocForTA (String taName)
        throws ParserConfigurationException,
               ProducerException, ProducerClosedException
    {
        Properties properties = new Properties();
        // Properties rejects null values, so a null taName throws NullPointerException here.
        properties.put ("TAName", taName);
        return queryEnvListDoc (properties);
    }


    /**
     * Query for a configuration document describing all available
     * environments matching certain criteria.
     * @param properties
     *        Properties specifying named values to
     *        constrain the query; may be null.
     **/
    public Document queryEnvListDoc (Properties properties)
        throws ParserConfigurationException,
               ProducerException, ProducerClosedException
    {
        // The query has the form ConfigQuery/EnvList, holding an optional ApplType and one
        // Property element per name, with a name attribute and a text value. A new DocumentBuilder
        // is made on each call from the shared factory.
        Document queryDoc =
            domBuilderFactory.newDocumentBuilder().getDOMImplementation()
                .createDocument (null, "ConfigQuery", null);
            Element envListElem = queryDoc.createElement ("EnvList");
            queryDoc.getDocumentElement().appendChild (envListElem);
            if (applType != null)
            {
                Element applTypeElem = queryDoc.createElement ("ApplType");
                applTypeElem.appendChild (queryDoc.createTextNode (applType));
                envListElem.appendChild (applTypeElem);
            }
            if (properties != null)
            {
                // propertyNames also includes names from the defaults of the Properties, and every
                // key must be a String or the cast fails.
                Enumeration<?> nameEnum = properties.propertyNames();
                while (nameEnum.hasMoreElements())
                {
                    String name = (String)nameEnum.nextElement();
                    Element propElem = queryDoc.createElement ("Property");
                    envListElem.appendChild (propElem);
                    propElem.appendChild (queryDoc.createTextNode (properties.getProperty (name)));
                    propElem.setAttribute ("name", name);
                }
            }
            // The call waits up to 10000 ms (10 s) for the reply, and the reply document is
            // returned as it is.
            return configProducer.sendReceive (queryDoc, null, 10000L);
    }


    /**
     * Get the application type associated with this MsgConfig.
     * @return application type, or <CODE>null</CODE> if this MsgConfig 
     *  does not associate an application type this instance.
     **/
    public String getApplType()
    {
        return applType;
    }


    /**
     * Determine if this MsgConfig is closed.
     **/
    public boolean isClosed()
    {
        return configProducer.isClosed();
    }


    /**
     * Close this MsgConfig.
     **/
    public void close()
    {
        // This closes the producer given to the constructor, which may also be used by other code.
        configProducer.close();
    }


    /**
     * When the object is collected the producer is closed, and this may follow an earlier explicit
     * close().
     */
    @Override
    public void finalize()
    {
        close();
    }


    /**
     * args[0] and args[1] build the producer target and args[2] is the environment id. The stale
     * period is 200000 ms (200 s), and the loop runs ten passes, 500 ms apart.
     */
    public static void main (String[] args)
    {
        Logging.configure();
        Logger testLogger = Logger.getLogger (MsgConfig.class);
        try
        {
            MsgConfig config =
                new MsgConfig ("internal",
                               new SonicProducer (new SonicProducerTarget (args[0], args[1]),
                                                  "Administrator", "<password>"),
                               200000L,
                               new File ("C:\\work\\configCache"));
            try
            {
                int i = 0;
                for (; i < 10; i++)
                {
                    EnvConfig ec = null;
                    if ((i % 15) == 14)
                    {
                        testLogger.info ("---- iteration " + i + " (fresh) -------------------");
                        ec = config.getFreshEnvConfig (args[2]);
                    }
                    else
                    {
                        testLogger.info ("---- iteration " + i + " -------------------");
                        ec = config.getEnvConfig (args[2]);
                    }
                    testLogger.info ("EnvId:         " + ec.getId());
                    testLogger.info ("TA Name:       " + ec.getTAName());
                    testLogger.info ("Company Id:    " + ec.getCompanyID());
                    testLogger.info ("Slot Name:     " + ec.getSlotName());
                    testLogger.info ("AWD Work Area: " + ec.getAWDWorkArea());
                    testLogger.info ("Message Attrs: " + ec.getMsgAttributes());
                    String applId = "ONLINE";
                    // The ONLINE application and its ONLINE.INQUIRY service must exist. Otherwise
                    // a null is dereferenced and the outer catch prints the trace.
                    ApplConfig ac = ec.getApplConfig (applId);
                    String srvcId = "ONLINE.INQUIRY";
                    SrvcConfig sc = ac.getSrvcConfig (srvcId);
                    testLogger.info ("Broker URL's:  " + sc.getBrokerURLs());
                    testLogger.info ("Send Queue:    " + sc.getSendQueue());
                    testLogger.info ("Receive Queue: " + sc.getReceiveQueue());
                    testLogger.info ("S.P. Target:   " + sc.getTarget());
                    testLogger.info ("Pool Size:     " + sc.getPoolSize());
                    Thread.sleep (500L);
                }
            }
            finally
            {
                // The producer is closed even when a lookup throws.
                config.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shared by all instances.
     */
    public static final DocumentBuilderFactory domBuilderFactory =
        DocumentBuilderFactory.newInstance();


    private final String applType;
    private final Producer configProducer;
    private final ConfigFactory<EnvConfig> envConfigFactory;
    private final ConfigFactory<ApplConfig> applConfigFactory;
    private final ConfigFactory<SrvcConfig> srvcConfigFactory;
    private final ConfigCache<EnvConfig> envConfigCache;

}
