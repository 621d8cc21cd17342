/*
 * Wraps another Producer so that every payload passes through a hook on its way out and, for
 * sendReceive, on its way back. Each send calls filterRequest, then forwards the result to the
 * wrapped producer. Each sendReceive also passes the reply through filterResponse before returning
 * it. The default hooks return the payload unchanged and only call filterRequestProps or
 * filterResponseProps. Because the same Properties object goes to the hooks and to the wrapped
 * producer, changes a hook makes to props reach the inner call. close and isClosed are final and
 * simply forward.
 */
package com.norvadex.msg.appmsg;

import java.util.Properties;

import org.w3c.dom.Document;

public abstract class FilterProducer
implements Producer
{
    /**
     * Default request hook for DOM payloads; the other type-specific filterRequest overloads
     * follow the same pattern, so a subclass can override one payload type or just the props hook.
     */
    public Document filterRequest(Document doc, Properties props)
    {
        filterRequestProps(props);
        return doc;
    }

    public org.dom4j.Document filterRequest(org.dom4j.Document doc, Properties props)
    {
        filterRequestProps(props);
        return doc;
    }

    public String filterRequest(String msg, Properties props)
    {
        filterRequestProps(props);
        return msg;
    }

    public byte[] filterRequest(byte[] bytes, Properties props)
    {
        filterRequestProps(props);
        return bytes;
    }

    public Document filterResponse(Document doc, Properties props)
    {
        filterResponseProps(props);
        return doc;
    }

    public org.dom4j.Document filterResponse(org.dom4j.Document doc, Properties props)
    {
        filterResponseProps(props);
        return doc;
    }

    public String filterResponse(String msg, Properties props)
    {
        filterResponseProps(props);
        return msg;
    }

    public byte[] filterResponse(byte[] bytes, Properties props)
    {
        filterResponseProps(props);
        return bytes;
    }

    /**
     * No-op by default. It runs before the wrapped producer is called and edits the very
     * Properties object that is then passed on, so overriding it changes what the inner producer
     * receives.
     */
    public void filterRequestProps(Properties props) {}

    /**
     * Runs after the wrapped producer replies, on the same Properties object that went out with
     * the request.
     */
    public void filterResponseProps(Properties props) {}

    public FilterProducer(Producer producer) { this.producer = producer; }

    public final void close() { producer.close(); }

    public final boolean isClosed() { return producer.isClosed(); }

    public final String send(Document doc, Properties props)
    throws ProducerException, ProducerClosedException
    {
        return producer.send(filterRequest(doc, props), props);
    }

    public final String send(org.dom4j.Document doc, Properties props)
    throws ProducerException, ProducerClosedException
    {
        return producer.send(filterRequest(doc, props), props);
    }

    public final String send(String msg, Properties props)
    throws ProducerException, ProducerClosedException
    {
        return producer.send(filterRequest(msg, props), props);
    }

    public final String send(byte[] msg, Properties props)
    throws ProducerException, ProducerClosedException
    {
        return producer.send(filterRequest(msg, props), props);
    }

   public final Document sendReceive(Document doc, Properties props, long timeToLive)
    throws ProducerException, ProducerClosedException
    {
        // The steps run in this order: request filter, wrapped sendReceive, response filter. A
        // null reply from the inner producer is still handed to filterResponse, and the default
        // hook returns it as null.
        return filterResponse(producer.sendReceive(filterRequest(doc, props), props, timeToLive), props);
    }

   public final org.dom4j.Document sendReceive(org.dom4j.Document doc, Properties props, long timeToLive)
   throws ProducerException, ProducerClosedException
   {
       return filterResponse(producer.sendReceive(filterRequest(doc, props), props, timeToLive), props);
   }

    public final String sendReceive(String msg, Properties props, long timeToLive)
    throws ProducerException, ProducerClosedException
    {
        return filterResponse(producer.sendReceive(filterRequest(msg, props), props, timeToLive), props);
    }

    public final byte[] sendReceive(byte[] msg, Properties props, long timeToLive)
    throws ProducerException, ProducerClosedException
    {
        return filterResponse(producer.sendReceive(filterRequest(msg, props), props, timeToLive), props);
    }

    /**
     * Every call ends at this producer, fixed at construction.
     */
    final private Producer producer;
}
