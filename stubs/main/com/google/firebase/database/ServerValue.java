package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Stand-in: the placeholder that a write replaces with its own time, as the server does. */
public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
