package com.norvadex.msg.appmsg;

import java.util.Objects;

/**
 * Where a SonicProducer sends: the broker URLs, the send queue and, when replies come back on a
 * named queue rather than a temporary one, the receive queue (may be null).
 */
public final class SonicProducerTarget
{
    public SonicProducerTarget(String brokerURLs, String sendQueue)
    {
        this(brokerURLs, sendQueue, null);
    }

    public SonicProducerTarget(String brokerURLs, String sendQueue, String receiveQueue)
    {
        this.brokerURLs = brokerURLs;
        this.sendQueue = sendQueue;
        this.receiveQueue = receiveQueue;
    }

    public String getBrokerURLs() { return brokerURLs; }

    public String getSendQueue() { return sendQueue; }

    public String getReceiveQueue() { return receiveQueue; }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SonicProducerTarget)) return false;
        SonicProducerTarget other = (SonicProducerTarget)obj;
        return Objects.equals(brokerURLs, other.brokerURLs)
            && Objects.equals(sendQueue, other.sendQueue)
            && Objects.equals(receiveQueue, other.receiveQueue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(brokerURLs, sendQueue, receiveQueue);
    }

    @Override
    public String toString()
    {
        return "[" + brokerURLs + ", " + sendQueue + ", " + receiveQueue + "]";
    }

    private final String brokerURLs;
    private final String sendQueue;
    private final String receiveQueue;
}
