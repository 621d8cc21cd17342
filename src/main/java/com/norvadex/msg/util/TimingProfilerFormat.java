/*
 * Turns a Profile into a String; each implementation picks the layout.
 */
package com.norvadex.msg.util;

public interface TimingProfilerFormat
{
    public String format(Profile profile);
}
