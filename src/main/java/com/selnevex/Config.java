package com.selnevex;

/**
 * Shared keys and endpoints; implemented as an interface so every field is implicitly public
 * static final.
 */
public interface Config {
    // registration endpoint on the app server
    static final String APP_SERVER_URL = "https://203.0.113.10/API/gcm/register.php";

    // Google project id
    static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

    static final String GCM_MSG_KEY = "gcm_msg_key";

    static final String MESSAGE_KEY = "message";
}
