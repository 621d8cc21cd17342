/*
 * Stand-in for the Sonic broker and the services behind it, which can't be had. Not the product:
 * an embedded ActiveMQ broker (not persistent, no JMX) on tcp://localhost:<port> for each port,
 * answering every request that arrives on the named queues. The reply goes to the request's
 * JMSReplyTo with JMSCorrelationID set to the request's JMSMessageID, and carries the request's
 * text and string properties back unchanged (the application services' stand-in).
 *
 * Usage: stubs.Broker <port>[,<port>...] <queue>[,<queue>...]
 */
package stubs;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class Broker implements MessageListener
{
    private final Session session;
    private final MessageProducer replier;

    private Broker(Session session) throws Exception
    {
        this.session = session;
        this.replier = session.createProducer(null);
    }

    public static void main(String[] args) throws Exception
    {
        start(args).waitUntilStopped();
    }

    /** Starts the broker and its services, and returns at once (tests start it in-process). */
    public static BrokerService start(String[] args) throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("stubs" + args[0].replace(',', '_'));
        broker.setPersistent(false);
        broker.setUseJmx(false);
        for (String port : args[0].split(","))
            broker.addConnector("tcp://localhost:" + port.trim());
        broker.start();

        Set<String> queues = new LinkedHashSet<>();
        for (String queue : args[1].split(","))
            queues.add(queue.trim());

        // One session serves every queue, so requests are answered one at a time.
        Connection connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Broker services = new Broker(session);
        for (String queue : queues)
            session.createConsumer(session.createQueue(queue)).setMessageListener(services);
        connection.start();
        System.out.println("Broker on tcp://localhost:" + args[0] + " serving " + queues);
        return broker;
    }

    public void onMessage(Message request)
    {
        try
        {
            if (request.getJMSReplyTo() == null) return;
            String text = ((TextMessage)request).getText();
            TextMessage reply = session.createTextMessage(text);
            Enumeration<?> names = request.getPropertyNames();
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                if (request.getObjectProperty(name) instanceof String)
                    reply.setStringProperty(name, request.getStringProperty(name));
            }
            reply.setJMSCorrelationID(request.getJMSMessageID());
            replier.send(request.getJMSReplyTo(), reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
