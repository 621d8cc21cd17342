package com.norvadex.msg.version;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 *  Each msg library versioned package should have a unique Version
 *  class that contains the package's version string.
 *  <p / >
 *  Simply update the <code>VERSION_STR</code> value for each package.
 *  <p / >
 */

public class Version
{

	/**
	 * Both getVersion and print report this value, in the "version : <class> = <value>" line.
	 */
	private static String VERSION_STR = "Rel_94.0.0";

	/**
	 *  Returns the library's version string.
	 *
	 */
	public static String getVersion()
	{
		return VERSION_STR;
	}

	/**
	 *  This method writes the version class name and its version string
	 *  to the given <code>OutputStream</code>.
	 *<br >
	 *  For Example:
	 *   version : com.norvadex.msg.version.Version = Rel_94.0.0
	 *<br />
	 *  The version string is extracted from the <code>Version.java</code>
	 *  file within each package. The <code>print()</code> method is used
	 *  to provide a mechanism by which product release version scripts can
	 *  collect and report on the (msg library) package versions used in
	 *  the final release.
	 *
	 */
	public static void print(OutputStream strm)
	{
        // The PrintWriter wrapping the caller's stream is never closed, so the flush in print is
        // what makes the output appear.
        print(new PrintWriter(strm));
	}

	public static void print(PrintWriter writer)
	{
		writer.println("version : " + Version.class.getName()
						+ " = " + VERSION_STR);
		writer.flush();
	}

	public static void main(String[] args)
	{
		Version.print(System.out);
	}

}  // End class Version
