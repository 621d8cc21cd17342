package com.norvadex.msg.appmsg;

/**
 * A Producer that shares a bounded set of producers among its callers.
 */
public interface ProducerPool
extends Producer
{
}
