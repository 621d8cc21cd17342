/*
 * Runs a heartbeat check against messaging services that are described in an environment's XML
 * config document, using settings that are read from system properties. The constructor starts
 * logging and then loads the config, from the local cache under homeDir/cachedConfig or from a
 * config service over a SonicProducer. The server copy is written back to the cache. execute()
 * reads a company id and then tests one named service or every Service node. Each test fills a
 * classpath XML template for the service type and sends it with a SonicProducer; only a non-null
 * reply counts as success. execute() closes logging at the end, so it is meant to run once per
 * instance.
 */
package com.norvadex.msg.heartbeat;

import com.norvadex.msg.appmsg.ProducerClosedException;
import com.norvadex.msg.appmsg.SonicProducer;
import com.norvadex.msg.appmsg.SonicProducerTarget;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Sends heartbeat test messages to the services listed in an environment's
 * messaging config document.
 */
public class HeartBeat {

	private final static String DEFAULT_LOG_FILENAME = "heartbeat.log";
	private final static String ETA_TEMPLATE_FILE = "ETATmpl.xml";
	private final static String ONLINE_TEMPLATE_FILE = "OnlineTmpl.xml";
	private final static String SIMPLE_TEMPLATE_FILE = "SimpleTmpl.xml";
	private final static String CONFIG_REQ_TEMPLATE_FILE = "configReqTmpl.xml";
	private final static String ONLINE_SERVICE_TYPE = "ONLINE";
	private final static String ETA_SERVICE_TYPE = "ETA";
	private final static String MSGTRACK_SERVICE_TYPE = "MSGTRACK";
	private final static String ESG_SERVICE_TYPE = "ESG";

	/**
	 * Stays null when neither the local cache nor the config service yields a parseable document;
	 * execute() then sends no messages.
	 */
	private Document envConfigDOM;

	/**
	 * Shared by every instance, so each construction adds another pair of appenders until
	 * closeLogging removes them all.
	 */
	static Logger logger = Logger.getLogger(HeartBeat.class);

	private String configURL;
	private String configQueue;
	private String user;
	private String password;
	private long timeout;
	private String envName;
	private String service;
	private boolean refreshConfig = false;
	private boolean interactive = false;

	/**
	 * Static but assigned in each constructor, so a later instance overwrites the cache location
	 * for all instances.
	 */
	private static File homeDir;
	private static File cachedConfigDir;

	public HeartBeat() {

		homeDir = new File(System.getProperty("homeDir"));
		cachedConfigDir = new File(homeDir, "cachedConfig");

		configURL = System.getProperty("configUrl");
		configQueue = System.getProperty("configQueue");
		user = System.getProperty("userId");
		password = System.getProperty("password");
		// Throws NumberFormatException if the timeout property is missing or not numeric, before
		// logging has been set up.
		timeout = Long.parseLong(System.getProperty("timeout"));
		envName = System.getProperty("envName");
		service = System.getProperty("service");
		refreshConfig = Boolean.valueOf(System.getProperty("refreshConfig"))
				.booleanValue();
		interactive = Boolean.valueOf(System.getProperty("interactive"))
				.booleanValue();

		// init logging
		initLogging(System.getProperty("logDir"), System.getProperty("logFile"));

		// load configuration document
		envConfigDOM = loadConfigDOM();

		if (envConfigDOM != null)
			logger.info("Heartbeat test messaging config doc loaded successfully");
		else
			logger
					.error("Heartbeat test failed - messaging config doc failed to load");
	}

	public void execute() {

		if (envConfigDOM != null) {

			// When the config has no CompanyId node, envName stands in; either way the value is
			// uppercased, e.g. "abc" becomes "ABC".
			Element companyIdNode = (Element) envConfigDOM
					.selectSingleNode("/ServiceConfig/Environment/CompanyId");
			String companyId = (companyIdNode != null ? companyIdNode.getText()
					: envName);
			companyId = companyId.toUpperCase();

			if (service != null) {
				// single service test
				executeSingle(companyId);
			} else {
				// execute heartbeat test for every service
				executeMulti(companyId);
			}
		}

		logger.info("HeartBeat test messaging complete");

		closeLogging();

	}

	/**
	 * The service name is uppercased before the XPath lookup, so only Service elements whose id
	 * attribute is written in uppercase can match.
	 */
	private void executeSingle(String companyId) {
		String serviceName = service.toUpperCase();
		String serviceType = getServiceType(serviceName);

		// Find service config - i.e. <Service> node in config doc
		Element serviceNode = (Element) envConfigDOM
				.selectSingleNode("/ServiceConfig/Environment/Application/Service[@id=\""
						+ serviceName + "\"]");
		if (serviceNode != null) {
			Document heartbeatMsg = buildHeartBeatMsg(serviceType, serviceName,
					envName, companyId);
			if (heartbeatMsg != null)
				testService(envName, serviceName, serviceNode, heartbeatMsg,
						companyId);
		} else
			logger
					.error(serviceName
							+ " service not found in config doc for "
							+ envName);

	}

	/**
	 * Ids are used as written here, so getServiceType compares them case-sensitively against the
	 * uppercase type markers.
	 */
	private void executeMulti(String companyId) {
		// get services from config doc
		List serviceNodes = envConfigDOM
				.selectNodes("/ServiceConfig/Environment/Application/Service");
		for (int i = 0; i < serviceNodes.size(); i++) {
			Element serviceNode = (Element) serviceNodes.get(i);
			// get service name
			String serviceName = serviceNode.attributeValue("id");
			// serviceType = ONLINE, ETA, MSGTRACK or ESG
			String serviceType = getServiceType(serviceName);

			// A template failure leaves success false, so it triggers the interactive prompt just
			// as a failed send does.
			Document heartbeatMsg = buildHeartBeatMsg(serviceType, serviceName,
					envName, companyId);
			boolean success = false;
			if (heartbeatMsg != null)
				success = testService(envName, serviceName, serviceNode,
						heartbeatMsg, companyId);

			// stop if request fails & running in interactive mode
			if (!success && interactive && i < serviceNodes.size() - 1) {
				System.err
						.print("HeartBeat test message failed. Continue with remaining tests? (Y/N)");
				BufferedReader br;
				try {
					br = new BufferedReader(new InputStreamReader(System.in));
					// Answers are uppercased, so "y" and "n" are accepted; any other reply is
					// asked for again, and "N" ends the whole run.
					String userResp = br.readLine().toUpperCase();
					while (!("N".equals(userResp) || "Y".equals(userResp)))
						userResp = br.readLine().toUpperCase();
					if ("N".equals(userResp))
						return;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	private void initLogging(String logsPath, String logFileName) {

		// create appender w/date header
		PatternLayout layout = new PatternLayout();
		// Both appenders share this layout: a timestamp to milliseconds, the level padded to six
		// characters, then the message.
		layout.setConversionPattern("%d{dd MMM yyyy HH:mm:ss,SSS} %6p  - %m%n");

		FileAppender fileAppender = null;
		// open log file
		try {
			if (logsPath != null && logsPath.length() > 0) {
				File logsDir = new File(logsPath);
				if (!logsDir.exists()) {
					// mkdir creates only the last directory, so a log path whose parent is missing
					// is not created.
					logsDir.mkdir();
				}
			} else {
				logsPath = "";
			}

			if (logFileName == null || logFileName.length() == 0) {
				logFileName = DEFAULT_LOG_FILENAME;
			}

			// An empty path means the log file name is resolved against the working directory.
			if (!logsPath.equals("")) {
				// The third argument opens the file in append mode, so successive runs add to one
				// log.
				fileAppender = new FileAppender(layout, logsPath
						+ File.separator + logFileName, true);
			} else {
				fileAppender = new FileAppender(layout, logFileName, true);
			}
			fileAppender.setName("heartbeatFileAppender");

		} catch (Exception e) {
			System.out.println("Error occurred while opening log file.");
			System.out.println("Exiting Heartbeat ...");
			// The run cannot go on without its log file, so the process exits with status 1.
			System.exit(1);
		}

		// add file and console appenders to this class's logger
		logger.addAppender(fileAppender);

		ConsoleAppender consoleAppender = new ConsoleAppender(layout);
		logger.addAppender(consoleAppender);

		logger.info("HeartBeat test messaging initialized");

	}

	private void closeLogging() {

		// Looked up by the name given in initLogging; the file is closed explicitly before the
		// appenders are detached.
		FileAppender fa = (FileAppender) logger.getAppender("heartbeatFileAppender");
		fa.close();  
		logger.removeAllAppenders();
	}

	private String getServiceType(String serviceName) {

		// Checks run in a fixed order, so a name containing several markers takes the first match,
		// e.g. "ETAONLINE" yields ONLINE. Any name with none of the markers falls back to ESG.
		if (serviceName.indexOf(ONLINE_SERVICE_TYPE) != -1)
			return ONLINE_SERVICE_TYPE;
		else if (serviceName.indexOf(ETA_SERVICE_TYPE) != -1)
			return ETA_SERVICE_TYPE;
		else if (serviceName.indexOf(MSGTRACK_SERVICE_TYPE) != -1)
			return MSGTRACK_SERVICE_TYPE;
		else
			return ESG_SERVICE_TYPE;

	}

	private Document buildHeartBeatMsg(String serviceType, String serviceName,
			String envName, String companyId) {

		Document heartBeatMsg = null;

		try {
			if (ONLINE_SERVICE_TYPE.equals(serviceType)) {
				// ONLINE templates take the environment name and the company id as clientCode.
				heartBeatMsg = DocumentHelper.parseText(loadResourceFile(ONLINE_TEMPLATE_FILE));
				heartBeatMsg.selectSingleNode("/HeartBeatReq/EnvName").setText(envName);
				heartBeatMsg.selectSingleNode("/HeartBeatReq/RequestHeader/clientCode").setText(companyId);
			} else if (ETA_SERVICE_TYPE.equals(serviceType)) {
				heartBeatMsg = DocumentHelper.parseText(loadResourceFile(ETA_TEMPLATE_FILE));
				heartBeatMsg.selectSingleNode("/HeartBeatReq/EnvName").setText(envName);
				// The receiver address is the company id with "HEART" appended, e.g. "ABC" becomes
				// "ABCHEART".
				heartBeatMsg.selectSingleNode("/HeartBeatReq/ReceiverNetworkAddr").setText(companyId + "HEART");
				heartBeatMsg.selectSingleNode("/HeartBeatReq/CompanyIDValue").setText(companyId);
			} else {
				// MSGTRACK and ESG both use the simple template, which gets only the service name.
				heartBeatMsg = DocumentHelper.parseText(loadResourceFile(SIMPLE_TEMPLATE_FILE));
			}
			// Every template must have a ServiceName node; otherwise the resulting exception is
			// caught and null is returned.
			heartBeatMsg.selectSingleNode("/HeartBeatReq/ServiceName").setText(serviceName);

		} catch (Exception e) {
			heartBeatMsg = null;
			logger.error("HeartBeat test failed - Unable to load message template for serviceType="+serviceType);
		}

		return heartBeatMsg;

	}

	private boolean testService(String envName, String serviceName,
			Element serviceNode, Document heartBeatMsg, String companyId) {

		// get broker URL
		String brokerURL = serviceNode.selectSingleNode(
				"Broker/BrokerURL[@locid=\"internal\"]").getText();
		// get destination queue
		String destQueue = serviceNode.selectSingleNode("Inbound/Destination")
				.getText();
		// Specify "envName" and "HeartBeat" as message properties.
		Properties p = new Properties();
		p.setProperty("envName", envName);
		p.setProperty("HeartBeat", "Yes");

		// These Inbound properties are applied after the two defaults, so a config Property named
		// envName or HeartBeat replaces them.
		List propNodeList = serviceNode.selectNodes("Inbound/Property");
		for (int i = 0; i < propNodeList.size(); i++) {
			Element prop = (Element) propNodeList.get(i);
			p.setProperty(prop.attributeValue("name"), prop.getText());
		}

		logger.info("Executing HeartBeat test for: envName = " + envName
				+ ", serviceName = " + serviceName);

		return sendHeartBeat(companyId, serviceName, brokerURL, destQueue,
				heartBeatMsg, p);

	}

	private boolean sendHeartBeat(String companyId, String serviceName,
			String brokerURL, String destQueue, Document heartBeatMsg,
			Properties p) {

		boolean success = false;
		SonicProducer producer = null;
		try {
			// for performance testing
			Date overall_start = new Date();

			// create producer
			logger.info("Creating SonicProducer: brokerURL = " + brokerURL
					+ ", queue = " + destQueue);
			producer = new SonicProducer(new SonicProducerTarget(brokerURL,
					destQueue), user, password);
			logger.info("Created SonicProducer: brokerURL = " + brokerURL
					+ ", queue = " + destQueue);

			// display heartbeat test message
			logger.info("HeartBeat test message to be sent: \n"
					+ heartBeatMsg.asXML());

			// use producer to send heartbeat message
			Document response;
			logger.info("Sending HeartBeat message ...");

			Date sendReceive_start = new Date();
			// Blocks for up to the configured timeout. A null reply is treated as failure rather
			// than as an exception.
			response = producer.sendReceive(heartBeatMsg, p, timeout);
			Date sendReceive_end = new Date();

			if (response != null) {
				logger.info(companyId + " HeartBeat test successful "
						+ serviceName);
				// Date.getTime gives milliseconds, so the logged figure is the round-trip time in
				// milliseconds.
				logger.info("Time to send/receive: "
						+ (sendReceive_end.getTime() - sendReceive_start
								.getTime()));
				// display response for diagnostic purposes at info level
				String respStr = null;
				try {
					// A reply that cannot be serialized still counts as a success; only the logged
					// text changes.
					respStr = docToString(response);
				} catch (Exception e) {
					respStr = null;
				}

				logger
						.info("HeartBeat test message response: "
								+ (respStr != null ? respStr
										: "{failed to serialize response}"));
				success = true;
			} else {
				logger.error(companyId + " HeartBeat test failed " + serviceName
						+ " - null response");
				logger.info("Time to send/receive: "
						+ (sendReceive_end.getTime() - sendReceive_start
								.getTime()));
			}

			Date overall_end = new Date();
			logger
					.info("Time to create SonicProducer and send/receive: "
							+ (overall_end.getTime() - overall_start.getTime()));

		} catch (ProducerClosedException e) {
			logger.error(companyId + " HeartBeat test failed " + serviceName
					+ " - error sending message, SonicProducer closed");

		} catch (Exception e) {
			logger.error(companyId + " HeartBeat test failed " + serviceName
					+ " - error creating SonicProducer for: brokerURL = "
					+ brokerURL + ", destQueue = " + destQueue);

		} finally {
			// make sure producer is closed
			if (producer != null)
				producer.close();

		}

		return success;

	}
	
	/**
	 * Produces compact XML without the XML declaration and returns null for a null document. The
	 * same form is logged for replies and written to the config cache.
	 */
	private String docToString(Document doc) throws IOException {
		
		String ret = null;
		if (doc != null) {
			StringWriter stringOut = new StringWriter();
			
			// write the document compactly to a string
			OutputFormat format = OutputFormat.createCompactFormat();
			// omit XML declaration
			format.setSuppressDeclaration(true);
			XMLWriter writer = new XMLWriter(stringOut, format);
			writer.write(doc);
			writer.flush();
			
			ret = stringOut.toString();
		}
		
		return ret;
	}

	/**
	 * With refreshConfig the server is tried first and the cache is the fallback; otherwise the
	 * cache comes first. A cache miss that the server fills also refreshes the cache.
	 */
	private Document loadConfigDOM() {

		Document configDoc = null;
		// first try either server or local depending on applied refresh
		// configuration option
		if (refreshConfig) {
			configDoc = loadConfigFromServer();
			if (configDoc == null)
				configDoc = loadConfigFromLocal();
		} else {
			configDoc = loadConfigFromLocal();
			if (configDoc == null)
				configDoc = loadConfigFromServer();
		}

		return configDoc;
	}

	/**
	 * get the application config document from the local source
	 * 
	 * @return null if config in local cache can't be accessed or parsed
	 */
	private Document loadConfigFromLocal() {

		// if cached config directory doesn't exist make it
		if (!cachedConfigDir.exists())
			cachedConfigDir.mkdir();

		// The cache holds one file per environment, named after envName, e.g. envName "dev" maps
		// to cachedConfig/dev.xml.
		File configFile = new File(cachedConfigDir, envName + ".xml");

		if (configFile.exists()) {
			logger.info("Loading Heartbeat config doc from local source");
			try {
				return DocumentHelper
						.parseText(loadLocalFile(configFile));
			} catch (DocumentException e) {
				// Every failure is logged and falls through to return null, so loadConfigDOM can
				// try the other source.
				logger.error("Unable to load config document - invalid format");
			} catch (IOException e) {
				logger.error("Unable to load config document - read error");
			} catch (Exception e) {
				logger.error("Unable to load config document - read error");
			}

			// couldn't parse local file return null
			return null;

		} else {
			logger.info("Config file not found in local cache.");
			return null;
		}

	}

	/**
	 * get the application config document from the config service
	 * 
	 * @return null if config cannot be retrieved or parsed
	 */
	private Document loadConfigFromServer() {
		
		logger.info("Retrieving HeartBeat config doc from " + configURL + " - " + configQueue);

		Document configDoc = null;
		SonicProducer producer = null;
		// get configuration from config server
		try {
			producer = new SonicProducer(
					new SonicProducerTarget(configURL, configQueue), user,
					password);
			// This request uses the fixed value 5000 rather than the configured timeout.
			configDoc = producer.sendReceive(buildConfigReq(),
					new Properties(), 5000L);
		} catch (Exception e) {
			logger.error("Unable to retrieve config doc for envName="
					+ envName);
		} finally {
			// make sure producer is closed
			if (producer != null)
				producer.close();
		}

		// save to local dir if successfully retrieved
		if (configDoc != null) {
			try {
				logger.info("HeartBeat config doc received, saving local copy");
				// A failed save is only logged; the retrieved document is still returned and used
				// for this run.
				writeFile(docToString(configDoc), new File(cachedConfigDir,
						envName + ".xml"));
			} catch (Exception e) {
				logger.error("Unable to save config doc to local cache");
			}
		} else {
			logger.error("Unable to retrieve config doc for envName="
					+ envName);
		}
		
		return configDoc;

	}

	/**
	 * Reads a template from the heartbeat package on the classpath. A missing resource gives empty
	 * text instead of an exception.
	 */
	private String loadResourceFile(String filename)
			throws IOException {

		StringBuffer sbTemp = new StringBuffer(65536);

		InputStream is = getClass().getResourceAsStream("/com/norvadex/msg/heartbeat/" + filename);
		
		if (is != null) {
			BufferedReader brFilename = new BufferedReader(new InputStreamReader(is));
		
			String strLine = null;
			// readLine drops line terminators and they are not added back, e.g. lines "<a>" and
			// "</a>" become "<a></a>"; text spanning lines is joined without a separator.
			while (brFilename != null && (strLine = brFilename.readLine()) != null) {
				sbTemp.append(strLine);
			}
			
			brFilename.close();
			is.close();
		}

		return sbTemp.toString();

	}

	/**
	 * Joins the file's lines without separators in the same way as loadResourceFile.
	 */
	private String loadLocalFile(File srcFile) throws IOException {

		StringBuffer sbTemp = new StringBuffer(65536);

		FileReader frFilename = new FileReader(srcFile);
		if ((frFilename != null)) {

			BufferedReader brFilename = new BufferedReader(
					frFilename);	
			
			String strLine = null;
			while (brFilename != null
					&& (strLine = brFilename.readLine()) != null) {
				sbTemp.append(strLine);
			}
			brFilename.close();
		}

		frFilename.close();

		return sbTemp.toString();

	}

	/**
	 * Returns null when the template cannot be loaded or lacks an EnvId node; the exception is
	 * only printed.
	 */
	private Document buildConfigReq() {

		Document d = null;

		try {
			d = DocumentHelper.parseText(loadResourceFile(CONFIG_REQ_TEMPLATE_FILE));
			d.selectSingleNode("/ConfigQuery/Environment/EnvId").setText(envName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return d;

	}
	
	/**
	 * Writes the whole string with FileWriter, which uses the platform default encoding.
	 */
	private void writeFile(String content, File f) throws IOException {
		// checks for the existence of a previous version -- if found,
		// deletes the exisiting version prior to writing out the new version
		if (f.exists()) {
			// The delete result is not checked; the FileWriter below truncates the file in any
			// case.
			f.delete();
		}

		FileWriter fwout = new FileWriter(f.getAbsoluteFile());
		BufferedWriter bwout = new BufferedWriter(fwout);
		bwout.write(content, 0, content.length());
		bwout.close();
		fwout.close();

	}
	
}
