/*
 * Contract for named profiling entries; Interval implements it by returning its name.
 */
package com.norvadex.msg.util;

interface ProfileItem {
    String getName();
}
