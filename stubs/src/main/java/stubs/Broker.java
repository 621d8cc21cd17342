/*
 * Stand-in for the Sonic broker and the services behind it, which can't be had. Not the product:
 * an embedded ActiveMQ broker (not persistent, no JMX) on tcp://localhost:<port> for each port,
 * answering every request that arrives on the named queues. The reply goes to the request's
 * JMSReplyTo with JMSCorrelationID set to the request's JMSMessageID, and carries the request's
 * text and string properties back unchanged (the application services' stand-in).
 *
 * Given a ServiceConfig file, it also serves every Service's Inbound/Destination queue in it, and
 * answers each ConfigQuery from that file (the config service's stand-in): Environment/EnvId
 * (ignoring case), Application/ApplId, Service/SrvcId and EnvList, or a MsgError when nothing is
 * found.
 *
 * Given a users file (user=password), it answers AuthUser, AuthLogoff and AuthChangePwd requests
 * with an AuthResponse (the authentication service's stand-in), by the library's own rules: the
 * key is the MD5 digest of the password in UTF-8, AES/CBC/PKCS7Padding, base64 text. The logon
 * version it speaks is read on each request from the system property "logon" (2 when unset).
 *
 * Usage: stubs.Broker <port>[,<port>...] <queue>[,<queue>...] [ServiceConfig.xml [users.properties]]
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Broker implements MessageListener
{
    private final Session session;
    private final MessageProducer replier;
    private final Document config;
    private final Properties users;
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, String> sessionTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final byte[] IV = {0x27, 0x76, (byte)0xA5, 0x5D, (byte)0xF1, (byte)0x92, 0x77, 0x5F,
                                      0x27, 0x76, (byte)0xA5, 0x5D, (byte)0xF1, (byte)0x92, 0x77, 0x5F};

    private Broker(Session session, Document config, Properties users) throws Exception
    {
        this.session = session;
        this.replier = session.createProducer(null);
        this.config = config;
        this.users = users;
    }

    public static void main(String[] args) throws Exception
    {
        start(args).waitUntilStopped();
    }

    /** Starts the broker and its services, and returns at once (tests start it in-process). */
    public static BrokerService start(String[] args) throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("stubs" + args[0].replace(',', '_'));
        broker.setPersistent(false);
        broker.setUseJmx(false);
        for (String port : args[0].split(","))
            broker.addConnector("tcp://localhost:" + port.trim());
        broker.start();

        Set<String> queues = new LinkedHashSet<>();
        for (String queue : args[1].split(","))
            queues.add(queue.trim());
        Document config = null;
        if (args.length > 2)
        {
            config = builder().parse(new File(args[2]));
            for (Element service : elements(config.getDocumentElement(), "Service"))
                for (Element inbound : children(service, "Inbound"))
                    for (Element destination : children(inbound, "Destination"))
                        queues.add(destination.getTextContent().trim());
        }

        Properties users = null;
        if (args.length > 3)
        {
            users = new Properties();
            try (InputStream in = new FileInputStream(args[3])) { users.load(in); }
        }

        // One session serves every queue, so requests are answered one at a time.
        Connection connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Broker services = new Broker(session, config, users);
        for (String queue : queues)
            session.createConsumer(session.createQueue(queue)).setMessageListener(services);
        connection.start();
        System.out.println("Broker on tcp://localhost:" + args[0] + " serving " + queues);
        return broker;
    }

    public void onMessage(Message request)
    {
        try
        {
            if (request.getJMSReplyTo() == null) return;
            String text = ((TextMessage)request).getText();
            Document doc = parse(text);
            String root = doc == null ? "" : doc.getDocumentElement().getTagName();
            TextMessage reply;
            if (config != null && root.equals("ConfigQuery"))
                reply = session.createTextMessage(serialize(configAnswer(doc.getDocumentElement())));
            else if (users != null && (root.equals("AuthUser") || root.equals("AuthLogoff") || root.equals("AuthChangePwd")))
                reply = session.createTextMessage(serialize(authAnswer(doc.getDocumentElement())));
            else
            {
                reply = session.createTextMessage(text);
                Enumeration<?> names = request.getPropertyNames();
                while (names.hasMoreElements())
                {
                    String name = (String)names.nextElement();
                    if (request.getObjectProperty(name) instanceof String)
                        reply.setStringProperty(name, request.getStringProperty(name));
                }
            }
            reply.setJMSCorrelationID(request.getJMSMessageID());
            replier.send(request.getJMSReplyTo(), reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** A ServiceConfig holding what the query asks for, or a MsgError when nothing is found. */
    private Document configAnswer(Element query) throws Exception
    {
        Element what = children(query, null).get(0);
        String name = what.getTagName();
        Document answer = builder().newDocument();
        Element result = answer.createElement("ServiceConfig");
        answer.appendChild(result);
        if (name.equals("EnvList"))
        {
            String applType = text(what, "ApplType");
            for (Element env : children(config.getDocumentElement(), "Environment"))
            {
                boolean match = applType == null;
                for (Element appl : children(env, "Application"))
                    match |= appl.getAttribute("type").equals(applType);
                for (Element property : children(what, "Property"))
                    match &= property.getTextContent().equals(text(env, property.getAttribute("name")));
                if (match) result.appendChild(answer.importNode(env, true));
            }
        }
        else
        {
            List<Element> ids = children(what, null);
            String id = ids.isEmpty() ? "" : ids.get(0).getTextContent();
            for (Element found : elements(config.getDocumentElement(), name))
            {
                String foundId = found.getAttribute("id");
                if (name.equals("Environment") ? foundId.equalsIgnoreCase(id) : foundId.equals(id))
                {
                    result.appendChild(answer.importNode(found, true));
                    break;
                }
            }
        }
        if (result.hasChildNodes()) return answer;

        Document error = builder().newDocument();
        Element msgError = error.createElement("MsgError");
        error.appendChild(msgError);
        msgError.appendChild(error.createElement("Origin")).setTextContent("ConfigService");
        msgError.appendChild(error.createElement("Message")).setTextContent("Nothing found for " + serialize(query.getOwnerDocument()));
        return error;
    }

    /** The AuthResponse to a logon step, logoff or password change. */
    private Document authAnswer(Element request) throws Exception
    {
        String user = text(request, "UserId");
        String password = users.getProperty(user);
        // An unknown user gets a random key, so its logon fails like a wrong password.
        byte[] digest = password == null ? randomBytes() : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        int version = Integer.parseInt(System.getProperty("logon", "2"));
        String root = request.getTagName();
        if (root.equals("AuthUser"))
        {
            String authToken = text(request, "AuthToken");
            if (authToken == null)
            {
                byte[] challenge = randomBytes();
                if (password != null) challenges.put(user, Base64.encodeBase64String(challenge));
                request.appendChild(request.getOwnerDocument().createElement("AuthToken"))
                       .setTextContent(Base64.encodeBase64String(challenge));
                return authResponse("AUTH_CHALLENGE", "Challenge issued.", true,
                                    logonPackage(version, challenge, serialize(request.getOwnerDocument()), digest));
            }
            if (authToken.equals(challenges.remove(user)))
            {
                byte[] token = randomBytes();
                sessionTokens.put(user, Base64.encodeBase64String(token));
                String document = "<AuthUser><SessionToken>" + Base64.encodeBase64String(token) + "</SessionToken></AuthUser>";
                return authResponse("AUTH_OK", "User logged on.", true, logonPackage(version, token, document, digest));
            }
            return authResponse("AUTH_FAILED", "Logon rejected.", false, null);
        }
        if (root.equals("AuthLogoff"))
        {
            String token = text(request, "SessionToken");
            if (token != null && token.equals(sessionTokens.get(user)))
            {
                sessionTokens.remove(user);
                return authResponse("AUTH_LOGGED_OFF", "User logged off.", true, null);
            }
            return authResponse("AUTH_FAILED", "User is not logged on.", false, null);
        }
        try
        {
            if (password == null) throw new SecurityException("Unknown user " + user);
            String newPassword = new String(cipher(Cipher.DECRYPT_MODE, digest).doFinal(Base64.decodeBase64(text(request, "Package"))), StandardCharsets.UTF_8);
            // changePassword sends the whole AuthChangePwd document, changePassword2 the password.
            Document changePwd = parse(newPassword);
            if (changePwd != null && changePwd.getDocumentElement().getTagName().equals("AuthChangePwd"))
                newPassword = text(changePwd.getDocumentElement(), "Package");
            users.setProperty(user, newPassword);
            return authResponse("AUTH_PWD_CHANGED", "Password changed.", true, null);
        }
        catch (Exception e)
        {
            return authResponse("AUTH_FAILED", "Password not changed.", false, null);
        }
    }

    private byte[] randomBytes()
    {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private static Cipher cipher(int mode, byte[] digest) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", new BouncyCastleProvider());
        cipher.init(mode, new SecretKeySpec(digest, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    private static String encrypt(byte[] content, byte[] digest) throws Exception
    {
        return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, digest).doFinal(content));
    }

    /**
     * A logon step's Package in the version spoken: 2, the value's base64 text encrypted; 1, the
     * AuthUser document encrypted; 0, the digest followed by the value, both in base64.
     */
    private static String logonPackage(int version, byte[] value, String document, byte[] digest) throws Exception
    {
        if (version == 2) return encrypt(Base64.encodeBase64String(value).getBytes(StandardCharsets.UTF_8), digest);
        if (version == 1) return encrypt(document.getBytes(StandardCharsets.UTF_8), digest);
        return Base64.encodeBase64String(digest) + Base64.encodeBase64String(value);
    }

    private static Document authResponse(String code, String message, boolean accepted, String pkg) throws Exception
    {
        Document answer = builder().newDocument();
        Element response = answer.createElement("AuthResponse");
        answer.appendChild(response);
        Element msg = answer.createElement("Message");
        msg.setAttribute("code", code);
        msg.setTextContent(message);
        response.appendChild(msg);
        response.appendChild(answer.createElement("RequestStatus"))
                .appendChild(answer.createElement("status")).setTextContent(accepted ? "Accepted" : "Rejected");
        if (pkg != null)
            response.appendChild(answer.createElement("Package")).setTextContent(pkg);
        return answer;
    }

    private static DocumentBuilder builder() throws Exception
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }

    /** The document the text holds, or null when it is no XML. */
    private static Document parse(String text)
    {
        try
        {
            return builder().parse(new InputSource(new StringReader(text)));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String serialize(Document doc) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /** The child elements with that name, or all child elements when name is null. */
    private static List<Element> children(Element parent, String name)
    {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && (name == null || name.equals(node.getNodeName())))
                found.add((Element)node);
        return found;
    }

    /** The descendant elements with that name, in document order. */
    private static List<Element> elements(Element parent, String name)
    {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
            found.add((Element)nodes.item(i));
        return found;
    }

    /** The text of the first child element with that name, or null when there is none. */
    private static String text(Element parent, String name)
    {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }
}
