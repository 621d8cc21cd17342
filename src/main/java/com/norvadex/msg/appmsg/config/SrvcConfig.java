/*
 * Wraps one Service element, found either by id in a whole service configuration document or
 * handed over as a child element of an application configuration. Both constructors record the
 * type attribute and location id, then compile three XPath expressions once. The getters evaluate
 * those expressions, or named fields, against the node through the inherited getTextField.
 * getTarget joins the broker URLs and both queues into one producer target. Numeric getters return
 * null when a field can't be read as a number, and their default-taking overloads replace that
 * null.
 */
package com.norvadex.msg.appmsg.config;

import com.norvadex.msg.appmsg.SonicProducerTarget;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SrvcConfig is wrapper for Service nodes of the service
 * configuration.  Methods are provided to retrieve scalar values and
 * obtain useful constructs.
 **/
public final class SrvcConfig extends AbstractConfig
{
    /**
     * Create an SrvcConfig object based on a service node in a
     * service configuration document.
     **/
    SrvcConfig (String srvcId, Document doc, String locId,
               long createTime, long staleTime) throws XPathExpressionException
    {
        // The id is placed inside the path, so "ONLINE.INQUIRY" selects
        // /ServiceConfig/Service[@id='ONLINE.INQUIRY'].
        super ("/ServiceConfig/Service[@id='" + srvcId + "']", doc,
               createTime, staleTime);
        srvcType = getNode().getAttribute ("type");
        this.locId = locId;
        // The location id is fixed into the expression here, so getBrokerURLs only sees BrokerURL
        // elements whose locid matches this location.
        xpathBrokerURLs = xpFactory.newXPath().compile
            ("Broker/BrokerURL[@locid='" + locId + "']");
        // The send queue is read from the Inbound destination, and the receive queue from the
        // Outbound one.
        xpathSendQueue = xpFactory.newXPath().compile
            ("Inbound/Destination[@type='queue']");
        xpathReceiveQueue = xpFactory.newXPath().compile
            ("Outbound/Destination[@type='queue']");
    }


    /**
     * Create an SrvcConfig object based on a service node of an
     * application configuration.
     **/
    SrvcConfig (ApplConfig parent, Element srvcNode, String locId)
        throws XPathExpressionException
    {
        // The service takes its parent application's create and stale times, so it ages along with
        // that parent.
        super (srvcNode, parent.getCreateTime(), parent.getStaleTime());
        srvcType = srvcNode.getAttribute ("type");
        this.locId = locId;
        xpathBrokerURLs = xpFactory.newXPath().compile
            ("Broker/BrokerURL[@locid='" + locId + "']");
        xpathSendQueue = xpFactory.newXPath().compile
            ("Inbound/Destination[@type='queue']");
        xpathReceiveQueue = xpFactory.newXPath().compile
            ("Outbound/Destination[@type='queue']");
    }


    /**
     * Get the type attribute of this SrvcConfig.
     * @return type attribute value
     **/
    public String getSrvcType()
    {
        return srvcType;
    }


    /**
     * Falls back to defaultValue only when no BytesEncoding text is found.
     */
    public String getBytesEncoding (String defaultValue)
    {
        String encoding = getBytesEncoding();
        return encoding == null ? defaultValue : encoding;
    }

    public String getBytesEncoding()
    {
        return getTextField ("BytesEncoding");
    }


    public Integer getPoolSize()
    {
        try
        {
            // An absent field makes valueOf throw, and so does text such as "ten". The catch turns
            // both cases into null.
            return Integer.valueOf (getTextField ("PoolSize"));
        }
        catch (Exception e)
        {
            return null;
        }
    }


    public int getPoolSize (int defaultValue)
    {
        Integer poolSize = getPoolSize();
        // With no PoolSize field and a default of 5, this returns 5.
        return poolSize == null ? defaultValue  :  poolSize.intValue();
    }


    /** Maximum number of reuses for Producers in the pool. **/
    public Long getUseLimit()
    {
        try
        {
            // Absent or non-numeric UseLimit text also yields null here.
            return Long.valueOf (getTextField ("UseLimit"));
        }
        catch (Exception e)
        {
            return null;
        }        
    }


    /** Maximum number of reuses for Producers in the pool. **/
    public long getUseLimit (long defaultValue)
    {
        Long useLimit = getUseLimit();
        return useLimit == null ? defaultValue  :  useLimit.longValue();
    }


    public String getBrokerURLs() throws XPathExpressionException
    {
        return getTextField (xpathBrokerURLs);
    }


    public String getSendQueue() throws XPathExpressionException
    {
        return getTextField (xpathSendQueue);
    }


    public String getReceiveQueue() throws XPathExpressionException
    {
        return getTextField (xpathReceiveQueue);
    }


    public SonicProducerTarget getTarget() throws XPathExpressionException
    {
        // All three fields are read again on every call, and each call builds a new target object.
        return new SonicProducerTarget (getBrokerURLs(), getSendQueue(),
                                        getReceiveQueue());
    }


    public String getLocationId()
    {
        return locId;
    }


    private static XPathFactory xpFactory = XPathFactory.newInstance();

    private final String srvcType;
    private final String locId;

    private final XPathExpression xpathBrokerURLs;
    private final XPathExpression xpathSendQueue;
    private final XPathExpression xpathReceiveQueue;
}
