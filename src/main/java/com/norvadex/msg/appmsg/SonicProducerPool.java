/*
 * Hands each send or sendReceive call to one SonicProducer borrowed from the pool and returns it
 * in a finally block, so a call that throws still frees its producer. Borrowing, giving back and
 * closing are synchronized on the pool; waiting callers are parked by wait and woken by notifyAll.
 * The producer's own call runs outside that lock, so up to poolSize calls proceed in parallel.
 * Producers are created lazily up to poolSize and then reused. Closing refuses new borrowers, and
 * producers still on loan are closed as they come back.
 */
package com.norvadex.msg.appmsg;

import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Shares at most poolSize SonicProducers among its callers. Producers are made when first needed;
 * each call borrows a free one, waiting while all are busy, and gives it back afterwards.
 */
public class SonicProducerPool
implements ProducerPool
{
    /**
     * Uses SonicProducer's default charset for byte payloads; nothing connects until the first
     * call borrows.
     */
    public SonicProducerPool(int poolSize, SonicProducerTarget target, String user, String password, long useLimit)
    {
        this(poolSize, target, user, password, useLimit, SonicProducer.DEFAULT_BYTES_ENCODING);
    }

    public SonicProducerPool(int poolSize, SonicProducerTarget target, String user, String password, long useLimit, String bytesEncoding)
    {
        this.poolSize = poolSize;
        this.target = target;
        this.user = user;
        this.password = password;
        this.useLimit = useLimit;
        this.bytesEncoding = bytesEncoding;
    }

    private synchronized SonicProducer borrow() throws ProducerException, ProducerClosedException
    {
        while (true)
        {
            // Rechecked after every wakeup, so callers that were waiting when close ran leave with
            // ProducerClosedException.
            if (closed) throw new ProducerClosedException("The Producer Pool is closed.");
            // Free producers are taken from the front and returned at the back, so reuse cycles
            // through them in turn.
            if (!free.isEmpty()) return free.removeFirst();
            if (created < poolSize)
            {
                // Created inside the pool's lock, so a slow connect holds up other borrowers and
                // returners. If the constructor throws, created is not raised and the slot stays
                // available.
                SonicProducer producer = new SonicProducer(target, user, password, useLimit, bytesEncoding);
                created++;
                return producer;
            }
            try
            {
                // Releases the pool's lock until giveBack or close calls notifyAll. With poolSize
                // 0 or less no producer is ever made, and callers wait here until the pool is
                // closed or the thread is interrupted.
                wait();
            }
            catch (InterruptedException ex)
            {
                throw new ProducerException("Interrupted while waiting for a producer.", ex);
            }
        }
    }

    /** A producer given back after close is closed at once. */
    private synchronized void giveBack(SonicProducer producer)
    {
        if (closed)
            producer.close();
        else
            free.addLast(producer);
        // notifyAll wakes every waiter; one of them takes this producer and the rest loop back to
        // wait or to see a close.
        notifyAll();
    }

    /** Closes the free producers now and the busy ones as they come back. */
    public synchronized void close()
    {
        closed = true;
        for (SonicProducer producer : free)
            producer.close();
        // Only free producers are closed here; busy ones are closed in giveBack.
        free.clear();
        notifyAll();
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    public Document sendReceive(Document doc, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.sendReceive(doc, props, timeToLive); } finally { giveBack(producer); }
    }

    public org.dom4j.Document sendReceive(org.dom4j.Document doc, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.sendReceive(doc, props, timeToLive); } finally { giveBack(producer); }
    }

    public String sendReceive(String msg, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.sendReceive(msg, props, timeToLive); } finally { giveBack(producer); }
    }

    public byte[] sendReceive(byte[] msg, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.sendReceive(msg, props, timeToLive); } finally { giveBack(producer); }
    }

    public String send(Document doc, Properties props)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.send(doc, props); } finally { giveBack(producer); }
    }

    public String send(org.dom4j.Document doc, Properties props)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.send(doc, props); } finally { giveBack(producer); }
    }

    public String send(String msg, Properties props)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.send(msg, props); } finally { giveBack(producer); }
    }

    public String send(byte[] msg, Properties props)
        throws ProducerException, ProducerClosedException
    {
        SonicProducer producer = borrow();
        try { return producer.send(msg, props); } finally { giveBack(producer); }
    }

    private final int poolSize;
    private final SonicProducerTarget target;
    private final String user;
    private final String password;
    private final long useLimit;
    private final String bytesEncoding;

    /**
     * Idle producers ready to lend. created counts every producer ever made, free or busy, and
     * never goes down, which keeps the total at most poolSize.
     */
    private final LinkedList<SonicProducer> free = new LinkedList<SonicProducer>();
    private int created = 0;
    private boolean closed = false;
}
