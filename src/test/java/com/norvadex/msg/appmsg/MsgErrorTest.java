/*
 * Checks that MsgError.forDocument reads Origin and Message from a document whose root is
 * MsgError, built both as a DOM and as a dom4j document. It also checks that forDocument returns
 * null for a reply holding only an empty MsgError nested below another root.
 */
package com.norvadex.msg.appmsg;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.xml.sax.InputSource;

public class MsgErrorTest
{
    private static org.w3c.dom.Document dom(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void readsOriginAndMessageOfAnErrorOnly() throws Exception
    {
        String xml = "<MsgError><Origin>Config</Origin><Message>No such environment</Message></MsgError>";
        MsgError fromDom = MsgError.forDocument(dom(xml));
        assertEquals("Config", fromDom.getOrigin());
        assertEquals("No such environment", fromDom.getMessage());
        MsgError fromDom4j = MsgError.forDocument(DocumentHelper.parseText(xml));
        assertEquals("Config", fromDom4j.getOrigin());
        assertEquals("No such environment", fromDom4j.getMessage());

        // Both document kinds must give null here, so the DOM and dom4j overloads agree on what is
        // not an error.
        assertNull(MsgError.forDocument(dom("<Reply><MsgError/></Reply>")));
        assertNull(MsgError.forDocument(DocumentHelper.parseText("<Reply><MsgError/></Reply>")));
    }
}
