package com.norvadex.msg.util;

final class Interval implements ProfileItem {
    private final String name;
    final long ti;

    Interval(String name) {
        this.name = name;
        // Nanosecond stamp taken at construction; only differences between two stamps mean
        // anything.
        this.ti = System.nanoTime();
    }

    public String getName() {
        return name;
    }
}
