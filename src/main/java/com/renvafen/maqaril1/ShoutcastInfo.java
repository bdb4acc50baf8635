package com.renvafen.maqaril1;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast server's status as its 7.html page reports it. online is the stream status, 1 when
 * a source is connected.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    public final String name;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The one shared "no details" instance; callers compare against it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getName() {
        return (name != null) ? name : "";
    }

    /**
     * Parses a 7.html page: its body is
     * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas). Anything
     * else gives empty().
     */
    public static ShoutcastInfo parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        Matcher matcher = BODY.matcher(page);
        String body = matcher.find() ? matcher.group(1) : page;
        String[] parts = body.trim().split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                parts[6].trim());
    }
}
