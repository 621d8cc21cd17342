package com.norvadex.msg.heartbeat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Command line entry point for the heartbeat utility. The first six arguments
 * are positional: homeDir, configUrl, configQueue, userId, password and the
 * message send-receive timeout. Optional arguments follow: -e envName
 * (required), -s service, -l logDir, -f logFile, -r (refresh config) and
 * -i (interactive). The arguments are stored as system properties which are
 * read by the HeartBeat object.
 */
public class HeartBeatStart {

	/**
	 * Static map shared by the whole run. Later entries for the same key replace earlier ones.
	 */
	private static HashMap<String, String> argsMap = new HashMap<String, String>();
	public final static String HEARTBEAT_HOME_PARAM = "homeDir";
	public final static String CONFIG_URL_PARAM = "configUrl";
	public final static String CONFIG_QUEUE_PARAM = "configQueue";
	public final static String USERID_PARAM = "userId";
	public final static String PASSWORD_PARAM = "password";
	public final static String TIMEOUT_PARAM = "timeout";
	public final static String ENVNAME_PARAM = "envName";
	public final static String SERVICE_PARAM = "service";
	public final static String REFRESH_CONFIG_PARAM = "refreshConfig";
	public final static String INTERACTIVE_PARAM = "interactive";
	public final static String LOG_DIR_PARAM = "logDir";
	public final static String LOG_FILE_PARAM = "logFile";

	/**
	 * 
	 * The first six arguments are mandatory 
	 * 
	 * @param args
	 */
	private static void loadDefaultArguments(String[] args) {
		
		// Positions are fixed. A missing one is stored as null, and validation reports it.
		argsMap.put(HEARTBEAT_HOME_PARAM, 	args.length > 0 ? args[0] : null);
		argsMap.put(CONFIG_URL_PARAM, 		args.length > 1 ? args[1] : null);
		argsMap.put(CONFIG_QUEUE_PARAM, 	args.length > 2 ? args[2] : null);
		argsMap.put(USERID_PARAM, 			args.length > 3 ? args[3] : null);
		argsMap.put(PASSWORD_PARAM, 		args.length > 4 ? args[4] : null);
		argsMap.put(TIMEOUT_PARAM, 			args.length > 5 ? args[5] : null);

	}

	/**
	 * 
	 * Parse and store optional arguments
	 * @param args
	 */
	private static void loadUserArguments(String[] args) {
		
		int argsLength = args.length;
		// Start with the 7th args
		for (int i = 6; i < argsLength; i++) {
			if ("-e".equals(args[i].toLowerCase()))
				argsMap.put(ENVNAME_PARAM, (i + 1 < argsLength ? args[i + 1]
						: null));
			else if ("-s".equals(args[i].toLowerCase()))
				argsMap.put(SERVICE_PARAM, (i + 1 < argsLength ? args[i + 1]
						: null));
			else if ("-l".equals(args[i].toLowerCase()))
				argsMap.put(LOG_DIR_PARAM, (i + 1 < argsLength ? args[i + 1]
						: null));
			else if ("-r".equals(args[i].toLowerCase()))
				argsMap.put(REFRESH_CONFIG_PARAM, "true");
			else if ("-i".equals(args[i].toLowerCase()))
				argsMap.put(INTERACTIVE_PARAM, "true");
			else if ("-f".equals(args[i].toLowerCase()))
				argsMap.put(LOG_FILE_PARAM, (i + 1 < argsLength ? args[i + 1]
						: null));
		}

	}

	private static boolean validateArguments() {

		boolean bArgsAreValid = true;
		if (argsMap.get(CONFIG_URL_PARAM) == null) {
			bArgsAreValid = false;
			System.err.println("configURL is required");
		}

		if (argsMap.get(CONFIG_QUEUE_PARAM) == null) {
			bArgsAreValid = false;
			System.err.println("configQueue is required");
		}

		if (argsMap.get(USERID_PARAM) == null) {
			bArgsAreValid = false;
			System.err.println("userid is required");
		}

		if (argsMap.get(PASSWORD_PARAM) == null) {
			bArgsAreValid = false;
			System.err.println("password is required");
		}

		if (argsMap.get(TIMEOUT_PARAM) == null) {
			bArgsAreValid = false;
			System.err.println("timeout is required");
		}

		// envName has no positional slot and is present only if -e was given.
		if (argsMap.get(ENVNAME_PARAM) == null) {
			bArgsAreValid = false;
			System.err.println("envName is required");
		}
		
		return bArgsAreValid;

	}
	
	private static void loadArgsToSystemProps() {
		
		Set<String> argsSet = argsMap.keySet();
		
		Iterator<String> iterator = argsSet.iterator();
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			// Every key with a value becomes a system property, including optional ones such as
			// service. HeartBeat reads them back by the same names.
			if (argsMap.get(key) != null)
				System.setProperty(key, argsMap.get(key));
		}

	}

	/**
	 * The first six arguments are mandatory 
	 */
	public static void main(String[] args) {
		
		loadDefaultArguments(args);
		loadUserArguments(args);
		
		// Invalid arguments end the process with status 1, unlike a completed run.
		if (!validateArguments())
			System.exit(1);
		else
			loadArgsToSystemProps();
		
		// create HeartBeat instance, which reads the system properties
		HeartBeat heartbeat = new HeartBeat();
		heartbeat.execute();
		
		System.exit(0);
	}
}
