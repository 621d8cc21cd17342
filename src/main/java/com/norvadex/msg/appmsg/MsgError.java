/*
 * Wraps a parsed XML error document, either W3C DOM or dom4j, behind one type that reads its
 * origin and message text; each factory returns null unless the root element is named MsgError.
 */
package com.norvadex.msg.appmsg;

import org.w3c.dom.Document;

public abstract class MsgError
{
    public static MsgError forDocument(Document doc)
    {
        if(!doc.getDocumentElement().getNodeName().equals("MsgError"))
            return null;
        return new MsgErrorDOM(doc);
    }

    public static MsgError forDocument(org.dom4j.Document doc)
    {
        if(!doc.getRootElement().getName().equals("MsgError"))
            return null;
        return new MsgErrorDom4j(doc);
    }

    public MsgError()
    {
    }

    public abstract String getOrigin();
    public abstract String getMessage();
}
