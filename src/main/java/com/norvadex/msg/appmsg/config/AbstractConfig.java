/*
 * Wraps one DOM element of a configuration document together with its id attribute, a creation
 * time and a stale deadline. It reads text fields and name/value properties below that element
 * through XPath. Subclasses pick the element either by an absolute path into a document or by
 * passing the element directly. Staleness is either time-based or forced, and the forced flag is
 * never cleared.
 */
package com.norvadex.msg.appmsg.config;

import java.util.Properties;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractConfig
{
    AbstractConfig(final String xpathStrNode, final Document doc, long createTime, long staleTime) throws XPathExpressionException
    {
        // The path must select an element; with no match, node is null and the next line throws
        // NullPointerException. A missing id attribute gives an empty id.
        this.node = (Element)xpFactory.newXPath().evaluate(xpathStrNode, doc, XPathConstants.NODE);

        this.id = node.getAttribute("id");
        this.xpathText = xpFactory.newXPath().compile("text()");
        this.createTime = createTime;
        this.staleTime = staleTime;
    } // AbstractConfig

    AbstractConfig(final Element node, long createTime, long staleTime) throws XPathExpressionException
    {
        this.node = node;

        this.id = node.getAttribute("id");
        this.xpathText = xpFactory.newXPath().compile("text()");
        this.createTime = createTime;
        this.staleTime = staleTime;
    } // AbstractConfig

    public final String getId()
    {
        return id;
    } // getId

    public final Element getNode()
    {
        return node;
    } // getNode

    public final Document getDocument()
    {
        return node.getOwnerDocument();
    } // getDocument

    public final long getStaleTime()
    {
        return staleTime;
    } // getStaleTime
    
    public final long getCreateTime()
    {
        return createTime;
    } // getCreateTime    

    public final boolean isStale()
    {
        // Example: with staleTime 5000, the config is stale once the clock passes 5000 ms; after
        // setStale the result is true regardless of time.
        return forcedStale || staleTime < System.currentTimeMillis();
    } // isStale

    public final void setStale()
    {
        forcedStale = true;
    } // setStale

    public final String getTextField(String xpathStr, String defaultValue)
    {
        // Falls back to the default only when no node matches; a matching node with no text
        // returns an empty string, not the default.
        String value = getTextField(xpathStr);
        return value != null ? value : defaultValue;
    } // getTextField

    public final String getTextField(String xpathStr)
    {
        try
        {
            // Compiles the expression on every call. A bad expression is reported as
            // IllegalArgumentException, while an evaluation failure below becomes
            // IllegalStateException.
            return getTextField(xpFactory.newXPath().compile(xpathStr));
        }
        catch( XPathExpressionException e )
        {
            throw new IllegalArgumentException(e);
        }
    } // getTextField

    public final String getTextField(XPathExpression xpathField)
    {
        try
        {
            Node fieldNode = (Node)xpathField.evaluate(node, XPathConstants.NODE);
            // The path is evaluated relative to this element. Evaluating text() as a string yields
            // the first text node's value, so mixed content returns only the leading piece.
            return fieldNode != null ? xpathText.evaluate(fieldNode) : null;
        }
        catch( XPathExpressionException e )
        {
            throw new IllegalStateException(e);
        }
    } // getTextField

    public final Properties getProperties(String xpathStr)
    {
        final Properties props = new Properties();
        NodeList nodes = null;
        try
        {
            // Appending [@name] keeps only matches that have a name attribute. A later duplicate
            // name overwrites an earlier one, and an element with no children maps to an empty
            // string.
            nodes = (NodeList)xpFactory.newXPath().evaluate(xpathStr + "[@name]", node, XPathConstants.NODESET);
        }
        catch( XPathExpressionException e )
        {
            throw new IllegalStateException(e);
        }

        if( nodes != null )
        {
            for ( int ii = 0, length = nodes.getLength(); ii < length; ii++ )
            {
                final Element item = (Element)nodes.item(ii);
                final Node childNode = item.getFirstChild();
                if( item.getNodeType() == Node.ELEMENT_NODE )
                    props.put(item.getAttribute("name"), childNode != null ? childNode.getNodeValue() : "");
            }
        }

        return props;
    } // getProperties
    
    private boolean forcedStale = false;

    private final String id;
    private final Element node;
    private final long createTime,
                       staleTime;

    static XPathFactory xpFactory = XPathFactory.newInstance();

    private final XPathExpression xpathText;

} // AbstractConfig
