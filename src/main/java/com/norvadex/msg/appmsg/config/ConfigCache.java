/*
 * Caches configuration objects by id at three levels: an in-memory map, optional XML files on
 * disk, and a server query through the ConfigFactory. get returns a fresh in-memory entry
 * directly. Otherwise, under a per-id lock, it falls back to disk and then to the server, storing
 * any server result both on disk and in memory. When the server yields nothing, the older,
 * possibly stale entry is still returned. getFresh always asks the server, and setStale marks a
 * cached entry so the next get queries again.
 */
package com.norvadex.msg.appmsg.config;

import com.norvadex.msg.appmsg.ProducerClosedException;
import com.norvadex.msg.appmsg.ProducerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;

/*
 * Cache Config objects
*/
final class ConfigCache<C extends AbstractConfig>
{
    public ConfigCache(ConfigFactory<C> factory, File baseCacheDir) throws IOException
    { 
        this.factory = factory;
        
        // A null base directory turns off the disk level; otherwise the files live in a
        // subdirectory named after the factory's query name.
        if( baseCacheDir == null )
            cacheDir = null;
        else
        {
            cacheDir = new File(baseCacheDir, factory.getQueryName());
            if( !cacheDir.exists() )
            {
                if( !cacheDir.mkdirs() )
                    throw new IOException(
                        new StringBuilder("CacheDir ").append(cacheDir).append(" cannot be created.").toString());
            }
            else if( !cacheDir.isDirectory() )
                throw new IOException(
                    new StringBuilder("CacheDir ").append(cacheDir).append(" is not a directory.").toString());
        }
    } // ConfigCache

    public ConfigCache(ConfigFactory<C> factory) throws IOException
    { 
        this(factory, null);
    } // ConfigCache

    /**
     * Returns the same lock object for every call with the same id, so loads of one id are
     * serialized while different ids proceed in parallel. Entries are never removed.
     */
    private Object getLock(String id)
    {
        synchronized( locks )
        {
            Object lock = locks.get(id);
            if( lock == null )
            {
                lock = new Object();
                locks.put(id, lock);
            }
            
            return lock;
        }
    } // getLock

    public C getFresh(String id) throws ParserConfigurationException, XPathExpressionException
    {
        synchronized( getLock(id) )
        {
            return getFromServer(id);
        }
    } // getFresh

    public C get(String id) throws XPathExpressionException, ParserConfigurationException
    {
        C result = getFromMemCache(id);
        // Example: an entry created at 0 with staleMillis 60000 is served directly until 60000 ms;
        // after that, the locked path below runs.
        if( result == null || result.isStale() )
        {
            synchronized( getLock(id) )
            {
                // re-read, another thread may have loaded it meanwhile
                result = getFromMemCache(id);
                // The disk copy is read only when memory has nothing. Its creation time is the
                // file's modification time, so an old file is already stale and leads straight to
                // a server query.
                if( result == null )
                    result = getFromDiskCache(id);

                if( result == null || result.isStale() )
                {
                    final C srv_result = getFromServer(id);
                    // A failed query keeps the stale or null result instead of discarding it.
                    if( srv_result != null )
                        result = srv_result;
                }
            }
        }

        return result;
    } // get

    public boolean setStale(String id) throws XPathExpressionException, ParserConfigurationException
    {
        // May load the entry from disk just to mark it; returns false only when neither memory nor
        // disk has it.
        final C result = getFromCache(id);
        if( result != null )
        {
            result.setStale();
            return true;
        }
        else
            return false;
    } // setStale

    public C getFromCache(String id) throws XPathExpressionException, ParserConfigurationException
    {
        C result = getFromMemCache(id);
        if( result == null )
            synchronized( getLock(id) )
            {
                // re-read, another thread may have loaded it meanwhile
                result = getFromMemCache(id);
                if( result == null )
                    result = getFromDiskCache(id);
            }

        return result;
    } // getFromCache

    private C getFromMemCache(String id)
    {
        synchronized( configMap )
        {
            return configMap.get(id);
        }
    } // getFromMemCache

    private void storeToMemCache(C config)
    {
        synchronized( configMap )
        {
            configMap.put(config.getId(), config);
        }
    } // storeToMemCache

    private C getFromDiskCache(String id)
    {
        C result = null;
        if( cacheDir != null )
        {
            final File file = new File(cacheDir, id + ".xml");                                            
            if( file.exists() )
                try
                {
                   final FileInputStream is = new FileInputStream(file);
                    try
                    {
                        result = factory.create(id, new InputSource(is), file.lastModified());
                        // A successful disk load also fills memory, so later reads skip the file.
                        storeToMemCache(result);
                    }
                    finally
                    {
                        is.close();
                    }
                }
                catch( Exception e )
                {
                    // Unreadable or unparsable files are logged and treated as a cache miss.
                    logger.warn("Cache loaded failed for " + file, e);
                }
        }
        
        return result;
    } // getFromDiskCache

    private void storeToDiskCache(C config)
    {
        if( cacheDir != null )
        {
            final File file = new File(cacheDir, config.getId() + ".xml");                                            
            try
            {
                final FileOutputStream os = new FileOutputStream(file);
                try
                {
                    final OutputFormat format = new OutputFormat();
                    format.setEncoding("UTF-8");
                    format.setIndenting(false);
                    final XMLSerializer serial = new XMLSerializer(os, format);
                    serial.asDOMSerializer();
                    serial.serialize(config.getDocument().getDocumentElement());
                }
                finally
                {
                    os.close();
                }
            }
            catch( Exception e )
            {
                // A write failure only loses the disk copy; the caller still gets the object.
                logger.warn("Cache store failed for  " + file, e);
            }
        }
    } // storeToDiskCache

    private C getFromServer(String id) throws XPathExpressionException, ParserConfigurationException
    {
        C result = null;
        try
        {
            result = factory.query(id);
        }
        catch( ProducerClosedException e )
        {
            // A closed producer is logged without a stack trace and other producer failures as
            // warnings; both leave the result null.
            logger.info("Environment query failed for " + id + ". Producer closed.");
        }
        catch( ProducerException e )
        {
            logger.warn("Environment query failed for " + id, e);
        }

        if( result != null )
        {   // save in cache
            storeToDiskCache(result);
            storeToMemCache(result);
        }

        return result;
    } // getFromServer

    private final ConfigFactory<C> factory;

    private final Map<String, Object> locks = new HashMap<String, Object>();
    private final HashMap<String, C> configMap = new HashMap<String, C>();

    private final File cacheDir;

    private final Logger logger = Logger.getLogger(getClass());

} // ConfigCache
