/*
 * Reads origin and message from a W3C DOM error document.
 */
package com.norvadex.msg.appmsg;

import org.w3c.dom.Document;

final class MsgErrorDOM extends MsgError
{
    private final Document doc;

    MsgErrorDOM(Document doc)
    {
	this.doc = doc;
    }

    public String getOrigin()
    {
	// Takes the first Origin element anywhere in the document and returns its first child's node
	// value.
	return doc.getElementsByTagName("Origin").item(0).getFirstChild().getNodeValue();
    }

    public String getMessage()
    {
	return doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue();
    }
}
