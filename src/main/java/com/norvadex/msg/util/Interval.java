/*
 * Names a profiling mark and stores the System.nanoTime reading taken when it is constructed.
 */
package com.norvadex.msg.util;

final class Interval implements ProfileItem {
    private final String name;
    final long nanoTime;

    Interval(String name) {
        this.name = name;
        this.nanoTime = System.nanoTime();
    }

    public String getName() {
        return name;
    }
}
