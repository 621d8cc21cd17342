/*
 * Package-private XML helpers for the auth messages. They read and edit DOM nodes through XPath,
 * parse from a string or from bytes, serialize a document's root element compactly, and build the
 * AuthUser, AuthLogoff and AuthChangePwd request documents. Parsing uses one factory configured at
 * class load, while each builder makes a fresh factory for an empty document. The read helpers
 * accept a null context and return an empty string or null, but setText rejects it. Evaluation and
 * parse failures are rethrown as AuthException with the cause attached.
 */
package com.norvadex.msg.appmsg.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class AuthXML {
	/**
	 * Created once. Each parse call gets its own new DocumentBuilder from this factory.
	 */
	private static DocumentBuilderFactory docBuilderFactory = newSecureFactory();
	
	// Parser factory that does not resolve external entities or DTDs.
	private static DocumentBuilderFactory newSecureFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These features are set one after another, so if one is rejected, the features after it
		// are not applied.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features; keep its defaults
		}
		// Applied even when the feature calls above failed.
		factory.setExpandEntityReferences(false);
		return factory;
	}
	
	/**
	 * Uses XPath boolean conversion, so a non-empty node set gives true.
	 */
	static boolean exists(Object obj, XPathExpression xpathExpr) throws AuthException {
		try {
			return (Boolean)xpathExpr.evaluate(obj, XPathConstants.BOOLEAN);
		} catch(Exception e) {
			throw new AuthException("Unable process XML.", e);
		}
	}

	static void setText(String value, Object obj, XPathExpression xpathExpr) throws AuthException {
		if (obj == null)
			throw new AuthException("Cannot set XML text.");

		try {
			// If the expression matches no node, node is null and setTextContent throws a
			// NullPointerException, which is rethrown as "Unable set XML text.".
			Node node = (Node)xpathExpr.evaluate(obj, XPathConstants.NODE);
	        node.setTextContent(value);
		} catch(Exception e) {
			throw new AuthException("Unable set XML text.", e);
		}
	}

	static String getText(Object obj, XPathExpression xpathExpr) throws AuthException {
		if (obj == null)
			return "";
		
		try {
			Node node = (Node)xpathExpr.evaluate(obj, XPathConstants.NODE);
			if (node == null)
				return "";
			return node.getTextContent();
		} catch(Exception e) {
			throw new AuthException("Unable get XML text.", e);
		}
	}
	
	/**
	 * Unlike getText, a null context gives null, not an empty result.
	 */
	static NodeList nodes(Object obj, XPathExpression xpathExpr) throws AuthException {
		if (obj == null)
			return null;
		
		try {
			return (NodeList)xpathExpr.evaluate(obj, XPathConstants.NODESET);
		} catch(Exception e) {
			throw new AuthException("Unable process XML.", e);
		}
	}
	
	static void removeNode(Object obj, XPathExpression xpathExpr) throws AuthException {
		if (obj == null) return;
		
		try {
			Node node = (Node)xpathExpr.evaluate(obj, XPathConstants.NODE);
			// Only the first matching node is removed.
			if (node != null)
				node.getParentNode().removeChild(node);
		} catch(Exception e) {
			throw new AuthException("Unable process XML.", e);
		}
	}
	
	static Document parse(String text) throws AuthException {
		try {
			StringReader reader = new StringReader(text);
			try {
				return docBuilderFactory.newDocumentBuilder().parse(new InputSource(reader)); 
		    } finally {
		    	// The reader is closed whether or not parsing succeeds.
		    	reader.close();
		    }
		} catch (Exception e) {
			throw new AuthException("Cannot parser XML.", e);
		}
	}
	
	static Document parse(byte[] bytes) throws AuthException {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		    try {
				// Given raw bytes, the parser works out the character encoding from the bytes
				// themselves.
				return docBuilderFactory.newDocumentBuilder().parse(new InputSource(is)); 
		    } finally {
		    	is.close();
		    }
			
		} catch (Exception e) {
			throw new AuthException("Cannot parser XML.", e);
		}
	}
	
	/**
	 * Writes only the document element, with no XML declaration and no indentation, e.g.
	 * <AuthUser><UserId>u</UserId></AuthUser>.
	 */
	static String serializeString(Document doc) throws AuthException {
		StringWriter respWriter = new StringWriter();
		try {
			OutputFormat format = new OutputFormat();
	        format.setOmitXMLDeclaration(true);
	        format.setIndenting(false);
	        XMLSerializer serial = new XMLSerializer(respWriter, format); 
	        serial.asDOMSerializer();
	        serial.serialize(doc.getDocumentElement());  
	        return respWriter.toString();
		} catch (Exception e) {
			throw new AuthException("Cannot serialize XML.", e);
		} finally {
			try {
				respWriter.close();
			} catch (Exception e) {
				// don't care
			}
		}
	}

	/**
	 * Same output as serializeString, but as bytes in the encoding that the default OutputFormat
	 * selects.
	 */
	static byte[] serializeBytes(Document doc) throws AuthException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
	        OutputFormat format = new OutputFormat();
	        format.setOmitXMLDeclaration(true);
	        format.setIndenting(false);
	        XMLSerializer serial = new XMLSerializer(bytesOut, format); 
	        serial.asDOMSerializer();
	        serial.serialize(doc.getDocumentElement());  
	        return bytesOut.toByteArray();
		} catch (Exception e) {
			throw new AuthException("Cannot serialize XML.", e);
		} finally {
			try {
				bytesOut.close();
			} catch (Exception e) {
				// don't care
			}
		}
	}
	
	/**
	 * Optional values that are null or empty leave out their element. For example, ("u", "", null)
	 * gives just <AuthUser><UserId>u</UserId></AuthUser>. AuthUser always passes a null authToken.
	 */
	static Document createAuthUserDoc(String userId, String userNS, String authToken) throws AuthException { 
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element item; 
	
			Element root = doc.createElement("AuthUser");
			doc.appendChild(root);
	
			// This is mandatory
			item = doc.createElement("UserId");
			item.appendChild(doc.createTextNode(userId));
			root.appendChild(item);
			
			// These is optional.
			if (userNS != null && userNS.length() > 0) {
				item = doc.createElement("UserNS");
				item.appendChild(doc.createTextNode(userNS));
				root.appendChild(item);
			}
			
			// These is optional.
			if (authToken != null && authToken.length() > 0) {
				item = doc.createElement("AuthToken");
				item.appendChild(doc.createTextNode(authToken));
				root.appendChild(item);
			}
	
			return doc;
			
		} catch (Exception e) {
			throw new AuthException("Unable to create AuthUser.", e);
		}
	}

	/**
	 * SessionToken is written even when null. AuthUser.logoff calls this only after isAuthentic,
	 * so the token is set there.
	 */
	static Document createAuthLogoffDoc(String userId, String userNS, String sessionToken) throws AuthException { 
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element item; 
	
			Element root = doc.createElement("AuthLogoff");
			doc.appendChild(root);
	
			// This is mandatory
			item = doc.createElement("UserId");
			item.appendChild(doc.createTextNode(userId));
			root.appendChild(item);
			
			// These is optional.
			if (userNS != null && userNS.length() > 0) {
				item = doc.createElement("UserNS");
				item.appendChild(doc.createTextNode(userNS));
				root.appendChild(item);
			}
			
			// This is mandatory.
			item = doc.createElement("SessionToken");
			item.appendChild(doc.createTextNode(sessionToken));
			root.appendChild(item);
	
			return doc;
			
		} catch (Exception e) {
			throw new AuthException("Unable to create LogoffUser.", e);
		}
	}

	static Document createAuthChangePwdDoc(String userId, String userNS) throws AuthException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element item; 
	
			Element root=doc.createElement("AuthChangePwd");
			doc.appendChild(root);
	
			// This is mandatory
			item = doc.createElement("UserId");
			item.appendChild(doc.createTextNode(userId));
			root.appendChild(item);
			
			// These is optional.
			if (userNS != null && userNS.length() > 0) {
				item = doc.createElement("UserNS");
				item.appendChild(doc.createTextNode(userNS));
				root.appendChild(item);
			}
	
			// This is mandatory.
			item = doc.createElement("Package");
			// The Package element is added empty, and nothing in this class fills it.
			root.appendChild(item);
			
			return doc;
			
		} catch (Exception e) {
			throw new AuthException("Unable to create AuthChangePwd.", e);
		}
	}	
}
