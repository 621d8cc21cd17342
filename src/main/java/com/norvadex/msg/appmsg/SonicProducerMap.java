/*
 * Caches one Producer per SonicProducerTarget. On the first request for a target it creates either
 * a single SonicProducer or a SonicProducerPool, and it hands that same instance to every later
 * caller. A target is given either directly or resolved from environment, application type and
 * service type through MsgConfig. The service config found that way also supplies pool size, use
 * limit and byte encoding. close shuts every cached producer and nulls the map field. After that,
 * getProducer throws ProducerClosedException, while remove and close do nothing.
 */
package com.norvadex.msg.appmsg;

import com.norvadex.msg.appmsg.config.ApplConfig;
import com.norvadex.msg.appmsg.config.EnvConfig;
import com.norvadex.msg.appmsg.config.MsgConfig;
import com.norvadex.msg.appmsg.config.SrvcConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SonicProducerMap
{   
    /**
     * The shorter constructors all delegate to the six-argument one, filling unspecified values
     * from DEFAULT_POOL_SIZE and SonicProducer's default use limit and encoding.
     */
    public SonicProducerMap(String user, String password, MsgConfig config)
    {
        this(user, password, DEFAULT_POOL_SIZE, SonicProducer.DEFAULT_USE_LIMIT, SonicProducer.DEFAULT_BYTES_ENCODING, config);
    }

    public SonicProducerMap(String user, String password, long defaultUseLimit, MsgConfig config)
    {
        this(user, password, DEFAULT_POOL_SIZE, defaultUseLimit, SonicProducer.DEFAULT_BYTES_ENCODING, config);
    }
    
    public SonicProducerMap(String user, String password, int defaultPoolSize, MsgConfig config)
    {
        this(user, password, defaultPoolSize, SonicProducer.DEFAULT_USE_LIMIT, SonicProducer.DEFAULT_BYTES_ENCODING, config);
    }

    public SonicProducerMap(String user, String password, int defaultPoolSize, long defaultUseLimit, MsgConfig config)
    {
        this(user, password, defaultPoolSize, defaultUseLimit, SonicProducer.DEFAULT_BYTES_ENCODING, config);
    }

    public SonicProducerMap(String user, String password, String defaultBytesEncoding, MsgConfig config)
    {
        this(user, password, DEFAULT_POOL_SIZE, SonicProducer.DEFAULT_USE_LIMIT, defaultBytesEncoding, config);
    }

    public SonicProducerMap(String user, String password, int defaultPoolSize, long defaultUseLimit, String defaultBytesEncoding, MsgConfig config)
    {
        this.user                = user;
        this.password            = password;
        this.defaultPoolSize     = defaultPoolSize;
        this.defaultUseLimit     = defaultUseLimit;
        this.defaultBytesEncoding = defaultBytesEncoding;
        this.config              = config;
    }
        
    public Producer getProducer(String envId, String srvcType) throws ProducerException, ProducerClosedException
    {
        // The application type comes from the configuration rather than the caller.
        return getProducer(envId, config.getApplType(), srvcType);
    }
    
    public Producer getProducer(String envId, String applType, String srvcType) throws ProducerException, ProducerClosedException
    {
        try
        {
        	// Read configuration
            EnvConfig envConfig = config.getEnvConfig(envId);
            // Each lookup level fails with its own message naming the keys tried, e.g. an unknown
            // envId stops here before any application or service is read.
            if (envConfig == null) throw new ProducerException("No configuaration found for environment \""+envId+"\".");
            ApplConfig applConfig = envConfig.getApplConfigForType(applType);
            if (applConfig == null)
            {
            	throw new ProducerException("No \""+applType+"\" application configuaration found for environment \""+envId+"\".");
            }
            SrvcConfig srvcConfig = applConfig.getSrvcConfigForType(srvcType);
            if (srvcConfig == null)
            {
            	throw new ProducerException("No \""+srvcType+"\" service configuaration found for environment [\""+
            							    envId+"\",\""+applType+"\"].");
            }
            // The map's defaults are handed to the service config's getters.
            return getProducer(srvcConfig.getTarget(),
                               srvcConfig.getPoolSize(defaultPoolSize),
                               srvcConfig.getUseLimit(defaultUseLimit),
                               srvcConfig.getBytesEncoding(defaultBytesEncoding)
            );
        }
        catch (ProducerException ex) { throw ex; }
        catch (ProducerClosedException ex) { throw ex; }
        catch (Exception ex)
        {
            // Any other failure while reading configuration is wrapped with envId, srvcType and
            // applType in that order. The two producer exceptions are rethrown above so they are
            // not wrapped twice.
            throw new ProducerException(
                        "Unable to retrieve serivce configuration for environment [\""+
                        						envId+"\", \""+srvcType+"\",\""+applType+"\"].",
                        ex
            );
        }
    }
    
    /**
     * These overloads fill the omitted pool size, use limit or encoding from the map's defaults.
     */
    public Producer getProducer(SonicProducerTarget target, String bytesEncoding)
        throws ProducerException, ProducerClosedException
    {
        return getProducer(target, defaultPoolSize, defaultUseLimit, bytesEncoding);
    }

    public Producer getProducer(SonicProducerTarget target, long useLimit, String bytesEncoding)
        throws ProducerException, ProducerClosedException
    {
        return getProducer(target, defaultPoolSize, useLimit, bytesEncoding);
    }
    
    public Producer getProducer(SonicProducerTarget target, int poolSize)
        throws ProducerException, ProducerClosedException
    {
        return getProducer(target, poolSize, defaultUseLimit, defaultBytesEncoding);
    }
    
    public Producer getProducer(SonicProducerTarget target, int poolSize, long useLimit)
        throws ProducerException, ProducerClosedException
    {
        return getProducer(target, poolSize, useLimit, defaultBytesEncoding);
    }
   
    public Producer getProducer(SonicProducerTarget target)
        throws ProducerException, ProducerClosedException
    {
        return getProducer(target, defaultPoolSize, defaultUseLimit, defaultBytesEncoding);
    }
    
    public Producer getProducer(SonicProducerTarget target, int poolSize, long useLimit, String bytesEncoding)
        throws ProducerException, ProducerClosedException
    { 
        // A closed map is marked by a null producerMap, read once as close may null it meanwhile.
        final Map<SonicProducerTarget, Producer> producerMap = this.producerMap;
        if (producerMap == null) throw new ProducerClosedException("The Producer Map is closed.");
        // A null encoding falls back to the map default, so callers may pass null.
        if (bytesEncoding == null) bytesEncoding = defaultBytesEncoding;
        // The lock is taken on the map object, not the field. A caller holding the reference read
        // above therefore waits while close holds that same object, then the recheck sees the null
        // and throws.
        synchronized (producerMap)
        {
            if (this.producerMap == null) throw new ProducerClosedException("The Producer Map is closed.");
            // Lookup uses SonicProducerTarget's equals and hashCode. Pool size, use limit and
            // encoding only matter on a target's first request; later callers get the cached
            // producer whatever they pass.
            Producer producer = producerMap.get(target);
            if (producer == null)
            {
                // A pool size of zero means a single, unpooled producer
                if (poolSize == 0)
                    producer = new SonicProducer(target, user, password, SonicProducer.NO_USE_LIMIT, bytesEncoding);
                else
                    producer = new SonicProducerPool(poolSize, target, user, password, useLimit, bytesEncoding);
                producerMap.put(target, producer);
            }
            return producer;
        }
    }

    /**
     * The producer is closed outside the lock, so its close does not block other users of the map.
     * An unknown target or a closed map is a no-op.
     */
    public void remove(SonicProducerTarget target)
    {
        final Map<SonicProducerTarget, Producer> producerMap = this.producerMap;
        if (producerMap != null)
        {
            Producer producer = null;
            synchronized (producerMap)
            {
                if (this.producerMap != null)
                    producer = producerMap.remove(target);
            }
            if (producer != null) producer.close();
        }
    }
    
    /**
     * Each entry is removed and its producer closed, and the field is nulled only after the map is
     * empty, all under the map's lock. A concurrent getProducer either finishes before this or
     * finds the map closed.
     */
    public void close()
    {
        final Map<SonicProducerTarget, Producer> producerMap = this.producerMap;
        // Makes a second close harmless.
        if (producerMap == null) return;
        synchronized (producerMap)
        {
            if (this.producerMap != null)
            {
                Iterator<Map.Entry<SonicProducerTarget, Producer>> entryIterator = producerMap.entrySet().iterator();
                while (entryIterator.hasNext())
                {
                    Map.Entry<SonicProducerTarget, Producer> entry = entryIterator.next();
                    Producer producer = entry.getValue();
                    entryIterator.remove();
                    if (producer != null) producer.close();
                }
                this.producerMap = null;
            }
        }
    }
    
    /**
     * If the map is finalized without an earlier close, its cached producers are still closed.
     */
    @Override
    public void finalize()
    {
        close();
    }
    
    /**
     * Only ever replaced by null, in close.
     */
    private Map<SonicProducerTarget, Producer> producerMap = new HashMap<SonicProducerTarget, Producer>();
    
    /**
     * Used by constructors that take no pool size.
     */
    final static int DEFAULT_POOL_SIZE = 10;
    final private String user;
    final private String password;
    final private int  defaultPoolSize;
    final private long defaultUseLimit;
    final private String defaultBytesEncoding;
    final private MsgConfig config;
}
