/*
 * Checks the single line that Version's main prints and VersionInfo's report, which lists each
 * library with its version or marks it as not installed.
 */
package com.norvadex.msg.version;

import static org.junit.Assert.*;

import org.junit.Test;

import com.norvadex.msg.StandIn;

public class VersionTest
{
    @Test
    public void versionPrintsItsLine() throws Exception
    {
        assertEquals("version : com.norvadex.msg.version.Version = Rel_94.0.0",
                     StandIn.output(() -> Version.main(new String[0])).trim());
    }

    @Test
    public void versionInfoListsFoundAndMissingLibraries()
    {
        String info = VersionInfo.asString();
        assertTrue(info.startsWith("IFDS Messaging = Rel_94.0.0"));
        // A found library's line ends with the expression its version was read from, in
        // parentheses.
        assertTrue(info.contains("Xerces 2 = Xerces-J 2.12.2 (org.apache.xerces.impl.Version.getVersion())"));
        assertTrue(info.contains("Xerces 1 - not installed. (org.apache.xerces.framework.Version.fVersion)"));
        assertTrue(info.contains("Sonic Client - not installed."));
    }
}
