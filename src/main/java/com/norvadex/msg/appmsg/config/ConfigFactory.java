/*
 * Builds configuration objects of one kind, either by sending a ConfigQuery to a Producer and
 * wrapping the reply, or by parsing XML from an input source such as a disk cache file. Every path
 * ends in the abstract create that a subclass implements. The stale deadline is set to the
 * creation time plus staleMillis, and the factory's location id is passed along. The shared
 * DocumentBuilderFactory is configured once at class load.
 */
package com.norvadex.msg.appmsg.config;

import com.norvadex.msg.appmsg.Producer;
import com.norvadex.msg.appmsg.ProducerClosedException;
import com.norvadex.msg.appmsg.ProducerException;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Read Config objects from XML
*/
abstract class ConfigFactory<C extends AbstractConfig>
{
    ConfigFactory(final String queryName, final String idName,
            final Producer configProducer, final String locId, long staleMillis)
    {
        this.queryName = queryName;
        this.idName = idName;
        
        this.configProducer = configProducer;
        
        this.locId = locId;
        
        this.staleMillis = staleMillis;
  } // ConfigFactory

    public final String getQueryName()
  {
        return queryName;
    } // getQueryName

    private final Document buildQuery(String idValue) throws ParserConfigurationException
    {
        // Example: queryName ApplQuery, idName ApplId and id abc give
        // <ConfigQuery><ApplQuery><ApplId>abc</ApplId></ApplQuery></ConfigQuery>.
        final Document queryDoc = domBuilderFactory.newDocumentBuilder()
                .getDOMImplementation().createDocument(null, "ConfigQuery", null);
        final Element idElem = queryDoc.createElement(idName);
        idElem.appendChild(queryDoc.createTextNode(idValue));
        final Element queryElem = queryDoc.createElement(queryName);
        queryElem.appendChild(idElem);
        queryDoc.getDocumentElement().appendChild(queryElem);

        return queryDoc;
    } // buildQuery

    public final C query(final String id)
        throws ParserConfigurationException, ProducerException, ProducerClosedException, XPathExpressionException
    {
        // The third sendReceive argument is fixed at 10000 here rather than passed in by the
        // caller; a null reply produces null rather than an exception.
        final Document respDoc = configProducer.sendReceive(buildQuery(id), null, 10000);
        return respDoc == null ? null : create(id, respDoc);
    } // query

    public final C create(final String id, final InputSource source)
        throws XPathExpressionException, SAXException, IOException, ParserConfigurationException
    {
        // Uses the current time as the creation time, so the object stays fresh for staleMillis
        // from now.
        return create(id, source, System.currentTimeMillis());
    } // create

    public final C create(final String id, final InputSource source, long createTime)
        throws XPathExpressionException, SAXException, IOException, ParserConfigurationException
    {
        final Document doc = domBuilderFactory.newDocumentBuilder()
            .parse(source);
        // Example: createTime 1000 with staleMillis 60000 gives a stale deadline of 61000.
        return create(id, doc, locId, createTime, createTime + staleMillis);
    } // create

    public final C create(final String id, final Document doc)
        throws XPathExpressionException
    {
        return create(id, doc, System.currentTimeMillis());
    } // create

    public final C create(final String id, final Document doc, long createTime)
        throws XPathExpressionException
    {
        return create(id, doc, locId, createTime, createTime + staleMillis);
    } // create

    /**
     * Receives the already computed staleTime; the subclass decides how id and locId select
     * content in doc.
     */
    protected abstract C create(String id, Document doc, String locId, long createTime, long staleTime)
        throws XPathExpressionException;

    public static final DocumentBuilderFactory domBuilderFactory
            = DocumentBuilderFactory.newInstance();

    static
    {
        // keep parsed config documents from pulling in external entities
        try
        {
            // If the parser rejects any feature, the remaining setFeature calls are skipped and
            // the factory keeps its defaults for them, with no error reported.
            domBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch( ParserConfigurationException e )
        {
        }
    } // <static init>

    private final String locId;
    private final Producer configProducer;
    private final long staleMillis;
    private final String queryName;
    private final String idName;

} // ConfigFactory
