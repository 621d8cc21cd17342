/*
 * Checked exception for use of a closed producer or producer map; the no-message constructors
 * supply a fixed default text.
 */
package com.norvadex.msg.appmsg;

public final class ProducerClosedException
extends Exception
{
    public ProducerClosedException(String msg) { super(msg); }

    public ProducerClosedException(String msg, Throwable cause) { super(msg, cause); }

    public ProducerClosedException() { this("Produce is closed."); }

    public ProducerClosedException(Throwable cause) { this("Produce is closed.", cause); }

	private static final long serialVersionUID = 1L;
}
