package ca.fenrovex.coach;

import android.app.Application;

import java.util.Locale;

public class MainApplication extends Application {

    // "fr" on a French device, "en" otherwise
    public static String lang = "en";

    @Override
    public void onCreate() {
        super.onCreate();
        lang = "fr".equals(Locale.getDefault().getLanguage()) ? "fr" : "en";
    }
}
