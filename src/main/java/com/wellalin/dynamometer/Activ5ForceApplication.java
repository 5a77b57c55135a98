/*
 * Sets up app-wide services once when the process starts, in a fixed order. Crash reporting starts
 * first, then Sydalio and its language, then the gender labels, which are read only after the
 * language is chosen. Push notifications and the local Realm database follow. Last, the stored
 * user, if there is one, gets its patient data synced and its analytics consent applied.
 */
package com.wellalin.dynamometer;

import android.app.Application;
import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;

import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.Gender;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Locale;

public class Activ5ForceApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
        Fabric.with(this, new Crashlytics());

        Sydalio.init(this);
        Sydalio.update(null);

        // Only the first locale in the system list counts, and only its language part, so a system
        // set to "pt-BR" yields "pt".
        String langCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        boolean setLanguageResult;

        // The system locale reports Chinese as plain "zh", so it is mapped to "zh-cn"; every other
        // language code is passed to Sydalio unchanged.
        setLanguageResult = Locale.CHINESE.getLanguage().equalsIgnoreCase(langCode) ? Sydalio.setLanguage("zh-cn") : Sydalio.setLanguage(langCode);

        // If Sydalio rejects the language, the app falls back to English.
        if (!setLanguageResult) {
            Sydalio.setLanguage("en");
        }
        Gender.MALE.setLocalizedGender(Sydalio.getStringNoDefaultValue(this, R.string.gender_male));
        Gender.FEMALE.setLocalizedGender(Sydalio.getStringNoDefaultValue(this, R.string.gender_female));

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        Realm.init(this);
        // With deleteRealmIfMigrationNeeded, a schema that no longer matches version 1 makes Realm
        // delete the local file instead of migrating it, so locally stored data is lost on such a
        // change.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("myrealm.realm")
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();
        // The default configuration is set before the repository below is created, so default
        // Realm instances opened afterwards use myrealm.realm.
        Realm.setDefaultConfiguration(config);

        RequestManager.fetchMmtData(this);

        PreferencesUtils preferencesUtils = new PreferencesUtils(this);
        preferencesUtils.resetFirstRun();

        ActivforceRepository dataSource = new ActivforceRepository(this);
        User user = dataSource.getUser();

        if (user != null) {
            RequestManager.syncPatientsData(this, user);
            // Analytics collection follows the consent stored with the user. With no stored user,
            // this setting is left untouched here.
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(user.getUserInfo().getFirebaseConsent());
        }
    }
}
