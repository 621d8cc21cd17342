/*
 * Stand-in for the Sonic JMS client's queue connection factory, which can't be had. Not the
 * product: ActiveMQ's client does the work. Only the constructor that SonicProducer calls is here.
 */
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

public class QueueConnectionFactory extends ActiveMQConnectionFactory
{
    public QueueConnectionFactory(String brokerURL, String user, String password)
    {
        super(user, password, toActiveMQ(brokerURL));
    }

    /** host:port gets tcp://; a comma-separated list becomes failover:(...). */
    private static String toActiveMQ(String brokerURL)
    {
        String[] urls = brokerURL.split(",");
        for (int i = 0; i < urls.length; i++)
        {
            urls[i] = urls[i].trim();
            if (!urls[i].contains("://")) urls[i] = "tcp://" + urls[i];
        }
        return urls.length == 1 ? urls[0] : "failover:(" + String.join(",", urls) + ")";
    }
}
