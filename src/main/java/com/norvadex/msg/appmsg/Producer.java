package com.norvadex.msg.appmsg;

/**
 * Common contract for message producers. Each payload type (DOM, DOM4J, String, byte array) has a
 * send that returns the message ID without waiting, and a sendReceive that waits for the response.
 * Every send method declares ProducerClosedException next to ProducerException. Both extend
 * Exception directly and are unrelated, so catching one does not catch the other. Once isClosed
 * returns true, send and sendReceive are no longer available. FilterProducer implements this
 * interface by delegating to another Producer. SonicProducerMap hands out shared instances and
 * closes them on remove or close, so callers holding such an instance should not close it
 * themselves.
 */
public interface Producer
{
    /**
     * <P>Closes the connection
     */
    public void close();

    /**
     * 
     * @return <P>An "isClosed" condition. <tt>TRUE</tt> means that 
     * send and sendReceive methods are no longer available, <tt>FALSE</tt>
     * means that send and sendReceive methods are available.
     */
    public boolean isClosed();

    /**
     * Sends a request and waits for the response.
     * @param docs - The <tt>DOM Document</tt> request.
     * @param props - A set of static environment properties.
     * @param timeToLive - A <tt>long</tt> value that specifies the lifetime
     * of the message in milliseconds.
     * @return The immediate <tt>DOM Document</tt> response (not a reply for
     * a prior request).
     * 
     * @pre The connection is open.
     * @exception ProducerException If the connection suffered an error.
     */
    public org.w3c.dom.Document sendReceive(org.w3c.dom.Document docs, java.util.Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException;

    /**
     * Sends a request and waits for the response.
     * @param docs - The <tt>DOM4J Document</tt> request.
     * @param props - A set of static environment properties.
     * @param timeToLive - A <tt>long</tt> value that specifies the lifetime
     * of the message in milliseconds.
     * @return The immediate <tt>DOM4J Document</tt> response (not a reply for
     * a prior request).
     * 
     * @pre The connection is open.
     * @exception ProducerException If the connection suffered an error.
     */
    public org.dom4j.Document sendReceive(org.dom4j.Document docs, java.util.Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException;

    /**
     * Sends a request and waits for the response.
     * @param msg - The <tt>String</tt> request.
     * @param props - A set of static environment properties.
     * @param timeToLive - A <tt>long</tt> value that specifies the lifetime
     * of the message in milliseconds.
     * @return The immediate <tt>String</tt> response (not a reply for a 
     * prior request).
     * 
     * @pre The connection is open.
     * @exception ProducerException If the connection suffered an error.
     */
    public String sendReceive(String msg, java.util.Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException;

    /**
     * Sends a request and waits for the response.
     * @param msg - An array of <tt>byte</tt> containing the request.
     * @param props - A set of static environment properties.
     * @param timeToLive - A <tt>long</tt> value that specifies the lifetime
     * of the message in milliseconds.
     * @return The <tt>byte</tt> array response (not a reply for a 
     * prior request).
     * 
     * @pre The connection is open.
     * @exception ProducerException If the connection suffered an error.
     */
    public byte[] sendReceive(byte[]msg, java.util.Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException;

    /**
	 * <P>Sends an XML document.
	 * @param doc - The <tt>DOM Document</tt> request.
     * @param props - A set of static environment properties.
	 * @return String The message ID of the message sent.
	 */
    public String send(org.w3c.dom.Document doc, java.util.Properties props)
	    throws ProducerException, ProducerClosedException;

    /**
	 * <P>Sends an XML document.
	 * @param doc - The <tt>DOM4J Document</tt> request.
     * @param props - A set of static environment properties.
	 * @return String The message ID of the message sent.
	 */
    public String send(org.dom4j.Document doc, java.util.Properties props)
	    throws ProducerException, ProducerClosedException;

    /**
	 * <P>Sends a string.
	 * @param msg - The <tt>String</tt> request.
     * @param props - A set of static environment properties.
	 * @return String The message ID of the message sent.
	 */
    public String send(String msg, java.util.Properties props)
	    throws ProducerException, ProducerClosedException;

    /**
	 * <P>Sends a <tt>byte</tt> array.
	 * @param msg - The <tt>byte</tt> array request.
     * @param props - A set of static environment properties.
	 * @return String The message ID of the message sent.
	 */
    public String send(byte[] msg, java.util.Properties props)
	    throws ProducerException, ProducerClosedException;
}
