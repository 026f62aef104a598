/*
 * Holds a log URL and an auth token, which ConfigManager serializes as one object; a non-null
 * token marks a logged-in session.
 */
package com.mycompany.sigge;

import java.io.Serializable;

public class AppConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String urlLog;
    private final String authToken;

    public AppConfig(String urlLog, String authToken) {
        this.urlLog = urlLog;
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
