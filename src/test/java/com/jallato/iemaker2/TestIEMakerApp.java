package com.jallato.iemaker2;

/**
 * Robolectric uses this in place of IEMakerApp in the tests (Test + the application's name): the app's
 * setting points at the server stand-in before IEMakerApp.onCreate first loads WebServiceClient.
 */
public class TestIEMakerApp extends IEMakerApp {
    @Override
    public void onCreate() {
        TestServer.url();
        super.onCreate();
    }
}
