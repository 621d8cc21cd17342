/*
 * Represents one Application element and indexes its Service children as SrvcConfig objects by id.
 * It is built either from a whole document by application id, or from an element under an
 * EnvConfig. Both constructors end in init, which fills the service map before any lookup.
 */
package com.norvadex.msg.appmsg.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ApplConfig extends AbstractConfig
{
    ApplConfig(String applId, Document doc, String locId, long createTime, long staleTime) throws XPathExpressionException
    {
        super(new StringBuilder().append("/ServiceConfig/Application[@id='").append(applId).append("']").toString(), doc,
                createTime, staleTime);
        applType = this.getNode().getAttribute("type");

        init(locId);
    } // ApplConfig

    ApplConfig(EnvConfig parent, Element applNode, String locId) throws XPathExpressionException
    {
        // A child application takes its parent's creation and stale times, so both reach their
        // time-based staleness together.
        super(applNode, parent.getCreateTime(), parent.getStaleTime());
        applType = applNode.getAttribute("type");

        init(locId);
    } // ApplConfig

    private void init(String locId) throws XPathExpressionException
    {
        final NodeList srvcNodes = (NodeList)xpFactory.newXPath().evaluate("Service", getNode(), XPathConstants.NODESET);
        for( int ii = 0; ii < srvcNodes.getLength(); ii++ )
        {
            if( srvcNodes.item(ii).getNodeType() == Node.ELEMENT_NODE )
            {
                final SrvcConfig srvcConfig = new SrvcConfig(this, (Element)srvcNodes.item(ii), locId);
                // Services with the same id replace earlier ones, so only the last survives.
                srvcMap.put(srvcConfig.getId(), srvcConfig);
            }
        }
    } // init

    public String getApplType()
    {
        return applType;
    } // getApplType

    public SrvcConfig getSrvcConfig(String srvcId)
    {
        return srvcMap.get(srvcId);
    } // getSrvcConfig

    public Iterator<SrvcConfig> getSrvcConfigIterator()
    {
        return srvcMap.values().iterator();
    } // getSrvcConfigIterator

    /**
     * Scans the HashMap values in order; if several services share a type, which one is returned
     * depends on map order. Returns null when none match.
     */
    public SrvcConfig getSrvcConfigForType(String srvcType)
    {
        final Iterator<SrvcConfig> iter = getSrvcConfigIterator();
        while( iter.hasNext() )
        {
            final SrvcConfig sc = iter.next();
            if( sc.getSrvcType().equals(srvcType) )
                return sc;
        }
        return null;
    } // getSrvcConfigForType

    private final String applType;

    private final Map<String, SrvcConfig> srvcMap = new HashMap<String, SrvcConfig>();

} // ApplConfig
