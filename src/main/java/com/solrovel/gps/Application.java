/*
 * Keeps the running application instance in a static field for getApp() and starts Firebase once,
 * when the process creates the application.
 */
package com.solrovel.gps;

import com.google.firebase.FirebaseApp;

public class Application extends android.app.Application {

    private static Application app;

    public static Application getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // reads google_app_id, google_api_key, gcm_defaultSenderId and project_id from the resources
        FirebaseApp.initializeApp(this);
    }
}
