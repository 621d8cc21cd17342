package com.norvadex.msg.appmsg.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EnvConfig is wrapper for Environment nodes of the service
 * configuration.  Methods are provided to retrieve scalar values and
 * obtain ApplConfig objects.  ApplConfig objects are constructed
 * during the construction of EnvConfig and retained for the life of
 * the EnvConfig.
 **/
public final class EnvConfig extends AbstractConfig
{
    /**
     * Create an EnvConfig object based on an environment node in a
     * service configuration document.
     **/
    EnvConfig (String envId, Document doc, String locId,
               long createTime, long staleTime) throws XPathExpressionException
    {
        // The environment node is the one whose id attribute equals envId exactly, with no case
        // folding here.
        super ("/ServiceConfig/Environment[@id='" + envId + "']", doc,
               createTime, staleTime);
        // The relative path is evaluated from the environment node, so only its direct Application
        // children are picked up.
        NodeList applNodes =
            (NodeList)xpFactory.newXPath().evaluate
                ("Application", getNode(), XPathConstants.NODESET);
        for (int i = 0; i < applNodes.getLength(); i++)
        {
            // Only element nodes are cast and wrapped.
            if (applNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                ApplConfig applConfig =
                    new ApplConfig (this, (Element)applNodes.item(i), locId);
                // Applications are keyed by their own id, so a later Application node with a
                // repeated id replaces the earlier one.
                applMap.put (applConfig.getId(), applConfig);
            }
        }
    }


    /**
     * Retrieve configuration data for a specific application.
     * @return ApplConfig object for the application having the given
     *         application ID in the service configuration for which
     *         this EnvConfig object represents an environment, or
     *         <code>null</code> if no match is found.
     **/
    public ApplConfig getApplConfig (String applId)
    {
        return applMap.get (applId);
    }


    /**
     * Retrieve an iterator for configuration data for the
     * applications.
     * @return ApplConfig iterator for applications of this EnvConfig,
     *         in no particular order.
     **/
    public Iterator<ApplConfig> getApplConfigIterator()
    {
        return applMap.values().iterator();
    }


    /**
     * Retrieve configuration data for the first application having a
     * specific application type.
     * @return ApplConfig object for the application having the given
     *         application type in the service configuration for which
     *         this EnvConfig object represents an environment, or
     *         <code>null</code> if no match is found.
     **/
    public ApplConfig getApplConfigForType (String applType)
    {
        Iterator<ApplConfig> iter = getApplConfigIterator();
        while (iter.hasNext())
        {
            ApplConfig ac = iter.next();
            // Candidates come from HashMap order, so with several applications of one type the one
            // returned is not necessarily the first in the document. A null applType never
            // matches.
            if (ac.getApplType().equals (applType))
            {
                return ac;
            }
        }
        return null;
    }


    /** CompanyId **/
    public String getCompanyID()
        throws XPathExpressionException
    {
        // Read lazily and kept. When CompanyId is absent the environment id is used instead.
        if (companyId == null)
        {
            companyId = getTextField ("CompanyId");
            if (companyId == null)
            {
                companyId = getId();
            }
        }
        return companyId;
    }


    /** SlotName **/
    public String getSlotName()
        throws XPathExpressionException
    {
        if (slotName == null)
        {
            slotName = getTextField ("SlotName");
            if (slotName == null)
            {
                slotName = getId();
            }
        }
        return slotName;
    }


    /** AWD work area **/
    public String getAWDWorkArea()
        throws XPathExpressionException
    {
        if (awdWorkArea == null)
        {
            awdWorkArea = getTextField ("AWDWorkArea");
            if (awdWorkArea == null)
            {
                awdWorkArea = getId();
            }
        }
        return awdWorkArea;
    }


    /** TA name **/
    public String getTAName()
        throws XPathExpressionException
    {
        // Unlike the other fields there is no fallback, so when TAName is absent the value stays
        // null and the lookup repeats on every call.
        if (taName == null)
        {
            taName = getTextField ("TAName");
        }
        return taName;
    }


    /**
     * Retrieve attributes (properties) for messages sent in this
     * environment.  These attributes can be merged with message
     * property values specified by the caller to be applied to the
     * message.
     **/
    public java.util.Properties getMsgAttributes()
        throws XPathExpressionException
    {
        // The slot name and environment id are set after the MsgAttr properties are read, so they
        // override MsgAttr entries with the same names.
        Properties attributes = getProperties ("MsgAttr");
        // Null only if both SlotName and the environment id are null.
        String slotName = getSlotName();
        if (slotName != null)
        {
            attributes.setProperty ("IFAST_SLOT_NAME", slotName);
        }
        String envId = getId();
        if (envId != null)
        {
            attributes.setProperty ("IFAST_ENV_ID", envId);
        }
        return attributes;
    }


    /**
     * Filled once by the constructor and only read afterwards.
     */
    private final Map<String,ApplConfig> applMap = new HashMap<String,ApplConfig>();
    private String companyId = null;
    private String slotName = null;
    private String awdWorkArea = null;
    private String taName = null;
}
