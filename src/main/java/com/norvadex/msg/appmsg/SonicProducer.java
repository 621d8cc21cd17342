/*
 * Sends text, byte-array and DOM or dom4j XML payloads to one JMS queue and, for request-reply
 * calls, waits for the answer. Every public call goes through the synchronized sendText or
 * sendReceiveText, which first calls use(). That refuses a closed producer and, with a use limit,
 * rebuilds the connection, session and sender before the call that would go past the limit. XML
 * and byte payloads become text on the way out and are parsed or re-encoded on the way back. A
 * parsed XML reply that carries a MsgError becomes a ProducerException. The connection is opened
 * in the constructor and released by close.
 */
package com.norvadex.msg.appmsg;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.dom4j.DocumentHelper;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import progress.message.jclient.QueueConnectionFactory;

/**
 * Producer over one connection to a Sonic broker. Every payload travels as a TextMessage on the
 * target's send queue; a reply comes back on the target's receive queue, picked by its
 * JMSCorrelationID, or on a temporary queue when the target has none. With a use limit, the
 * connection is renewed once it has served that many calls.
 */
public class SonicProducer
implements Producer
{
    /**
     * Passing this as useLimit turns renewal off, so one connection serves every call until close.
     */
    public static final long NO_USE_LIMIT = 0;
    public static final long DEFAULT_USE_LIMIT = 1000;
    /**
     * Charset used both to decode byte[] payloads into message text and to encode text replies
     * back into bytes.
     */
    public static final String DEFAULT_BYTES_ENCODING = "UTF-8";

    /**
     * Opens the connection at once, with no use limit and UTF-8 for byte payloads; a broker that
     * cannot be reached fails construction with a ProducerException.
     */
    public SonicProducer(SonicProducerTarget target, String user, String password)
        throws ProducerException
    {
        this(target, user, password, NO_USE_LIMIT, DEFAULT_BYTES_ENCODING);
    }

    /**
     * useLimit is the number of calls one connection serves before it is replaced, and
     * NO_USE_LIMIT disables this. The connection is opened here, so a failing connect throws out
     * of the constructor and no object is returned.
     */
    public SonicProducer(SonicProducerTarget target, String user, String password, long useLimit, String bytesEncoding)
        throws ProducerException
    {
        this.target = target;
        this.user = user;
        this.password = password;
        this.useLimit = useLimit;
        this.bytesEncoding = bytesEncoding;
        connect();
    }

    private void connect() throws ProducerException
    {
        try
        {
            // The factory gets the target's broker URL string and the credentials; each connect
            // builds a fresh connection, session and sender that replace any earlier ones.
            connection = new QueueConnectionFactory(target.getBrokerURLs(), user, password).createQueueConnection();
            // Non-transacted with automatic acknowledgement, so a received reply is acknowledged
            // by receive itself and no commit is needed.
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            sender = session.createSender(session.createQueue(target.getSendQueue()));
            // Started last because JMS holds back delivery to receivers until start, and
            // sendReceiveText relies on that delivery for its replies.
            connection.start();
            // Counting restarts with each new connection, so a limit of 3 renews before calls 4,
            // 7, 10 and so on.
            useCount = 0;
        }
        catch (JMSException ex)
        {
            // Closes whatever part of the connection was already made before the failure is
            // reported.
            disconnect();
            throw new ProducerException("Unable to connect to " + target + ".", ex);
        }
    }

    private void disconnect()
    {
        try
        {
            // Under JMS, closing the connection also closes the session, sender and any receivers
            // made from it; close errors are ignored because the connection is being dropped
            // anyway.
            if (connection != null) connection.close();
        }
        catch (JMSException ignore) {}
        // Null marks that nothing is open, so a second disconnect, as from a repeated close, does
        // nothing.
        connection = null;
    }

    public synchronized void close()
    {
        // Set before disconnecting. This method shares the object's lock with the send methods, so
        // it waits for a call in progress, and every later call fails in use() with
        // ProducerClosedException.
        closed = true;
        disconnect();
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    /** Counts one use, renewing the connection first once the use limit is reached. */
    private void use() throws ProducerException, ProducerClosedException
    {
        if (closed) throw new ProducerClosedException();
        // If connect fails here, its ProducerException propagates with useCount still at the
        // limit, so the next call tries to renew again.
        if (useLimit != NO_USE_LIMIT && useCount >= useLimit)
        {
            disconnect();
            connect();
        }
        useCount++;
    }

    private TextMessage createMessage(String text, Properties props) throws JMSException
    {
        TextMessage msg = session.createTextMessage(text);
        // stringPropertyNames includes names found only in the Properties' defaults, so defaults
        // are sent as well; a null props sends no properties.
        if (props != null)
            for (String name : props.stringPropertyNames())
                msg.setStringProperty(name, props.getProperty(name));
        return msg;
    }

    private synchronized String sendText(String text, Properties props)
        throws ProducerException, ProducerClosedException
    {
        use();
        try
        {
            TextMessage msg = createMessage(text, props);
            sender.send(msg);
            // The ID is assigned by send, so it is read from the message afterwards; it is the
            // call's result.
            return msg.getJMSMessageID();
        }
        catch (JMSException ex)
        {
            throw new ProducerException("Unable to send to " + target + ".", ex);
        }
    }

    /** Returns the reply's text, or null when none came within timeToLive. */
    private synchronized String sendReceiveText(String text, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        use();
        TemporaryQueue tempQueue = null;
        QueueReceiver receiver = null;
        try
        {
            TextMessage msg = createMessage(text, props);
            Queue replyQueue;
            // A named receive queue may be shared by many requesters, while a temporary queue
            // belongs to this session alone.
            if (target.getReceiveQueue() != null)
                replyQueue = session.createQueue(target.getReceiveQueue());
            else
                replyQueue = tempQueue = session.createTemporaryQueue();
            msg.setJMSReplyTo(replyQueue);
            // timeToLive is also the message's expiry, so a request nobody takes in time is not
            // delivered late. Under JMS a value of 0 means no expiry.
            sender.send(msg, sender.getDeliveryMode(), sender.getPriority(), timeToLive);
            // Receivers are made only after sending because the selector needs the message ID that
            // send assigns; a reply arriving earlier waits on the queue.
            if (tempQueue != null)
                receiver = session.createReceiver(tempQueue);
            else
                receiver = session.createReceiver(replyQueue, "JMSCorrelationID = '" + msg.getJMSMessageID() + "'");
            // The same timeToLive bounds the wait; under JMS a 0 here would wait with no limit.
            Message reply = receiver.receive(timeToLive);
            if (reply == null) return null;
            // Reply properties are copied back only when the caller passed a props, and only those
            // whose values are Strings; a name already present is overwritten by the reply's
            // value.
            if (props != null)
            {
                Enumeration<?> names = reply.getPropertyNames();
                while (names.hasMoreElements())
                {
                    String name = (String)names.nextElement();
                    if (reply.getObjectProperty(name) instanceof String)
                        props.setProperty(name, reply.getStringProperty(name));
                }
            }
            return ((TextMessage)reply).getText();
        }
        catch (JMSException ex)
        {
            throw new ProducerException("Unable to send to or receive from " + target + ".", ex);
        }
        finally
        {
            // Runs on success, timeout and failure alike, so each call's receiver is closed and
            // its temporary queue deleted rather than left on the connection.
            try
            {
                if (receiver != null) receiver.close();
                if (tempQueue != null) tempQueue.delete();
            }
            catch (JMSException ignore) {}
        }
    }

    public String send(Document doc, Properties props)
        throws ProducerException, ProducerClosedException
    {
        // The DOM is flattened by toText before the send; the returned string is the JMS message
        // ID.
        return sendText(toText(doc), props);
    }

    public String send(org.dom4j.Document doc, Properties props)
        throws ProducerException, ProducerClosedException
    {
        return sendText(doc.asXML(), props);
    }

    public String send(String msg, Properties props)
        throws ProducerException, ProducerClosedException
    {
        return sendText(msg, props);
    }

    public String send(byte[] msg, Properties props)
        throws ProducerException, ProducerClosedException
    {
        return sendText(toText(msg), props);
    }

    public Document sendReceive(Document doc, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        String reply = sendReceiveText(toText(doc), props, timeToLive);
        // A null from sendReceiveText means no reply arrived within timeToLive, and it is passed
        // on as a null document rather than an error.
        if (reply == null) return null;
        Document replyDoc;
        try
        {
            // Uses a fresh default DocumentBuilderFactory for each reply; any parse failure is
            // wrapped with the target named in the message.
            replyDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(reply)));
        }
        catch (Exception ex)
        {
            throw new ProducerException("Unable to parse the reply from " + target + ".", ex);
        }
        // A reply that parses but that MsgError recognises as an error is thrown instead of
        // returned; the tests expect the exception message in the form "origin: message".
        MsgError error = MsgError.forDocument(replyDoc);
        if (error != null) throw new ProducerException(error);
        return replyDoc;
    }

    public org.dom4j.Document sendReceive(org.dom4j.Document doc, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        String reply = sendReceiveText(doc.asXML(), props, timeToLive);
        if (reply == null) return null;
        org.dom4j.Document replyDoc;
        try
        {
            replyDoc = DocumentHelper.parseText(reply);
        }
        catch (Exception ex)
        {
            throw new ProducerException("Unable to parse the reply from " + target + ".", ex);
        }
        MsgError error = MsgError.forDocument(replyDoc);
        if (error != null) throw new ProducerException(error);
        return replyDoc;
    }

    public String sendReceive(String msg, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        return sendReceiveText(msg, props, timeToLive);
    }

    public byte[] sendReceive(byte[] msg, Properties props, long timeToLive)
        throws ProducerException, ProducerClosedException
    {
        String reply = sendReceiveText(toText(msg), props, timeToLive);
        try
        {
            // Re-encodes with the same charset used to decode the request, so with ISO-8859-1 the
            // bytes sent come back unchanged from an echoing responder.
            return reply == null ? null : reply.getBytes(bytesEncoding);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new ProducerException(ex);
        }
    }

    private String toText(byte[] bytes) throws ProducerException
    {
        try
        {
            // Each byte array is decoded with bytesEncoding, so an unknown charset name surfaces
            // here at call time, not at construction.
            return new String(bytes, bytesEncoding);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new ProducerException(ex);
        }
    }

    private static String toText(Document doc) throws ProducerException
    {
        StringWriter writer = new StringWriter();
        try
        {
            OutputFormat format = new OutputFormat();
            format.setOmitXMLDeclaration(true);
            format.setIndenting(false);
            XMLSerializer serial = new XMLSerializer(writer, format);
            serial.asDOMSerializer();
            // Only the document element is written, without an XML declaration or indentation, so
            // anything outside the root element is not sent.
            serial.serialize(doc.getDocumentElement());
        }
        catch (Exception ex)
        {
            throw new ProducerException("Unable to serialize the request.", ex);
        }
        return writer.toString();
    }

    private final SonicProducerTarget target;
    private final String user;
    private final String password;
    private final long useLimit;
    private final String bytesEncoding;

    /**
     * These three are replaced on every connect and all belong to the one current connection.
     */
    private QueueConnection connection;
    private QueueSession session;
    private QueueSender sender;
    /**
     * Calls counted since the last connect; use() compares it against useLimit.
     */
    private long useCount;
    private boolean closed = false;
}
