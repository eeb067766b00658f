/*
 * Supplies the app's objects under the common library's types. Most methods hand back, as a
 * different type, an object the graph already built: the system repository, database wrapper,
 * settings or notification manager. The rest build new objects. Methods marked @Singleton match
 * the adapters that flag their result for caching, and the others run on every request. The
 * constants object passed to the constructor is the only state the module holds.
 */
package com.meltelio.android.onavoid;

import android.content.Context;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.BugSenseHelper;
import com.meltelio.android.common.DatabaseWrapper;
import com.meltelio.android.common.ErrorHelper;
import com.meltelio.android.common.client.event.EventFactoryRepositoryInterface;
import com.meltelio.android.common.client.event.EventNotifier;
import com.meltelio.android.common.client.event.WebApiEventNotifier;
import com.meltelio.android.common.service.experiment.ExperimentFactory;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.FacebookRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface;
import com.meltelio.android.common.utils.EventsFilter;
import com.meltelio.android.common.utils.NotificationManagerWrapper;
import com.meltelio.android.onavoics.BuildConfig;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentFactory;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;
import com.meltelio.android.onavoid.utils.MeltelioNotificationManager;

import java.util.Map;

import javax.inject.Singleton;

public class ExtendModule {

    /**
     * Set once by the constructor and returned unchanged by provideAppConsts.
     */
    private final ExtendAppConsts appConsts;

    public ExtendModule(ExtendAppConsts appConsts) {
        this.appConsts = appConsts;
    }

    @Singleton AppConsts provideAppConsts() {
        return appConsts;
    }

    @Singleton RegistrationRepositoryInterface provideRegistrationRepository(SystemRepository systemRepository) {
        return systemRepository;
    }

    @Singleton EventFactoryRepositoryInterface provideEventFactoryRepositoryInterface(SystemRepository systemRepository) {
        return systemRepository;
    }

    @Singleton ErrorHelper provideErrorHelper(BugSenseHelper bugSenseHelper) {
        // Builds the error helper from the injected helper and the INTERNAL flag of a BuildConfig
        // from another package.
        return new ErrorHelper(bugSenseHelper, BuildConfig.INTERNAL);
    }

    @Singleton DatabaseWrapper provideDatabaseWrapper(ExtendDatabaseWrapper wrapper) {
        return wrapper;
    }

    @Singleton SyncClientRepositoryInterface provideSyncClientRepositoryInterface(SystemRepository repository) {
        return repository;
    }
    @Singleton CompressionRepositoryInterface provideCompressionRepositoryInterface(SystemRepository repository) {
        return repository;
    }
    @Singleton DebuggingRepositoryInterface provideDebuggingRepository(SystemRepository repository) {
        return repository;
    }
    @Singleton FacebookRepositoryInterface provideFacebookRepository(SystemRepository repository) { return repository; }


    EventsFilter provideEventsFilter() {
        return new EventsFilter() {
            public boolean shouldSkip(String eventName, Map<String, ?> params) {
                // Skips nothing: every event name and parameter map, null included, passes this
                // filter.
                return false;
            }
        };
    }


    NotificationManagerWrapper provideNotificationManagerWrapper(
            MeltelioNotificationManager notificationManager) {
        return notificationManager;
    }

    @Singleton CommonSettings provideCommonSettings(ExtendSettings extendSettings) {
        return extendSettings;
    }

    ExperimentFactory provideExperimentFactory() {
        // Takes no arguments and builds a new factory on each call, since the method is unscoped.
        return new ExtendExperimentFactory();
    }

    /**
     * Roaming events go to the web API's notify_events. Not a singleton: the notifier keeps no
     * state, so each queue gets its own.
     */
    EventNotifier provideEventNotifier(Context context) {
        return new WebApiEventNotifier(context);
    }
}
