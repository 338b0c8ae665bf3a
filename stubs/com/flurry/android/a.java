/*
 * Keeps a static session flag, the events logged while that flag is on, and a property map, all
 * guarded by the class lock; events() hands out copies and reset() clears everything.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics library's agent, which this build does not have. It keeps the
 * session and the logged events in memory, so the app's tracking calls can be followed.
 */
public final class a {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;

        Event(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        }
    }

    private static boolean sessionActive;
    private static final List<Event> events = new ArrayList<Event>();
    private static final Map<String, String> properties = new HashMap<String, String>();

    private a() {}

    /** Starts a session, once, and tells the listener that it has started. */
    public static synchronized void a(Context context, b listener) {
        if (sessionActive) return;
        sessionActive = true;
        if (listener != null) listener.a();
    }

    /** True while a session is on. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static synchronized void b() {
        sessionActive = false;
    }

    /** Logs an event; nothing is kept outside a session. */
    public static synchronized void a(String eventName, Map<String, String> parameters) {
        if (sessionActive) events.add(new Event(eventName, parameters));
    }

    /** Sets a session-wide property. */
    public static synchronized void a(String key, String value) {
        properties.put(key, value);
    }

    public static synchronized List<Event> events() {
        return new ArrayList<Event>(events);
    }

    public static synchronized String property(String key) {
        return properties.get(key);
    }

    /** Forgets the session, the events and the properties. */
    public static synchronized void reset() {
        sessionActive = false;
        events.clear();
        properties.clear();
    }
}
