/*
 * Reads origin and message from a dom4j error document through XPath expressions compiled once and
 * shared by every instance.
 */
package com.norvadex.msg.appmsg;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

final class MsgErrorDom4j extends MsgError
{
    private final Document doc;
    /**
     * The paths are absolute, so they match only Origin and Message directly under the MsgError
     * root.
     */
    private final static XPath origXPath = DocumentHelper.createXPath("/MsgError/Origin/text()");
    private final static XPath msgXPath = DocumentHelper.createXPath("/MsgError/Message/text()");

    MsgErrorDom4j(Document doc)
    {
	this.doc = doc;
    }

    public String getOrigin()
    {
	return origXPath.valueOf(doc);
    }

    public String getMessage()
    {
	return msgXPath.valueOf(doc);
    }
}
