package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Reads the language choice from the default shared preferences. "language_key_default" (default
 * true) means follow the device language; "language_key" holds a chosen code.
 */
public class LocaleManager {

    private final SharedPreferences preferences;

    public LocaleManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Set a Context with an applied locale, if necessary
     *
     * @param context to apply a locale to
     * @return the given context when the system language is used, otherwise a context with a locale applied
     */
    public Context localizedContext(Context context) {
        if (isUseSystemLanguage()) {
            return context;
        }
        return applyLocale(context, getLanguageCode());
    }

    public void setUseSystemLanguage(boolean used) {
        // commit() writes synchronously, so the value is stored before the call returns.
        preferences.edit().putBoolean("language_key_default", used).commit();
    }

    public boolean isUseSystemLanguage() {
        return preferences.getBoolean(
                "language_key_default", true);
    }

    /**
     * Get the currently set locale's language code
     *
     * @return a language code
     */
    public String getLanguageCode() {
        // Fall back to English when the device locale has no language
        if (TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
            return "en";
        }

        // A stored code wins; without one the device language is returned.
        return preferences.getString("language_key",
                Locale.getDefault().getLanguage());
    }

    /**
     * Change the locale of the passed context to English
     *
     * @param context  to use
     * @param language requested language code; the English locale is applied regardless
     * @return a context with the locale applied
     */
    private Context applyLocale(Context context, String language) {
        Locale locale = new Locale("en");
        Resources resources = context.getResources();
        // Works on a copy so the Resources' own configuration is left unchanged on the newer path.
        Configuration configuration = new Configuration(resources.getConfiguration());
        // From API 17 a new context carries the locale. Before that the shared Resources are
        // updated in place, which affects every user of them, and the same context is returned.
        if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    /**
     * Get localized string
     *
     * @param context           to read resources from
     * @param localizedStringId string resource id
     * @return localized string
     */
    public String getLocalizedString(Context context, int localizedStringId) {
        Locale locale;
        // English is used whenever the system-language flag is off, whatever code is stored.
        if (isUseSystemLanguage()) {
            locale = Locale.getDefault();
        } else {
            locale = new Locale("en");
        }

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration)
                    .getResources()
                    .getString(localizedStringId);
        } else {
            // On older platforms this changes the context's Resources for later lookups too, not
            // just this one.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            return context.getResources().getString(localizedStringId);
        }
    }
}
