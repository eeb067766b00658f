/*
 * Supplies the app-wide objects shared by the common library: the application context and its
 * resources, one event bus, one Gson, executors for background and main-thread work, logging, a
 * clock, bug reporting and experiment storage. Methods marked @Singleton yield one instance per
 * graph, while the rest are called again on each injection. Several arguments come from bindings
 * this class does not define: AppConsts, CommonSettings, Eventer, ExperimentFactory and
 * BugReporterFileUtil.
 */
package com.meltelio.android.common;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.gson.Gson;
import com.meltelio.android.common.bugreporter.BugReporter;
import com.meltelio.android.common.bugreporter.BugReporterFileUtil;
import com.meltelio.android.common.service.experiment.ExperimentFactory;
import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Clock;
import com.meltelio.android.common.utils.ClockImpl;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MainThreadListeningExecutorService;
import com.meltelio.android.common.utils.MarauderConst;
import com.meltelio.android.common.utils.MeltelioExecutors;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

public class CommonModule {

    private final Context applicationContext;

    public CommonModule(Context applicationContext) {
        // Only the application context is kept, so passing in an activity does not keep that
        // activity alive for as long as the graph lives.
        this.applicationContext = applicationContext.getApplicationContext();
    }

    @Singleton Bus provideBus() {
        // ThreadEnforcer.ANY lets register, unregister and post be called from any thread instead
        // of only the main thread.
        return new Bus(ThreadEnforcer.ANY);
    }

    @Singleton Gson provideGson() {
        return new Gson();
    }

    @Singleton Context provideApplicationContext() {
        return applicationContext;
    }

    @Singleton Resources provideApplicationResources(Context context) {
        return context.getResources();
    }

    @Singleton ExecutorService provideExecutorService(ListeningExecutorService executorService) {
        // Returns its argument unchanged, so ExecutorService, Executor and
        // ListeningExecutorService all refer to MeltelioExecutors.CACHED_EXECUTOR.
        return executorService;
    }

    @Singleton ListeningExecutorService provideListeningExecutorService() {
        return MeltelioExecutors.CACHED_EXECUTOR;
    }

    @Singleton @Named("main thread") ListeningExecutorService provideMainThreadListeningExecutorService() {
        return new MainThreadListeningExecutorService();
    }

    @Singleton ListeningScheduledExecutorService provideListeningScheduledExecutorService() {
        return MeltelioExecutors.SCHEDULED_EXECUTOR;
    }

    @Singleton BugSenseHelper provideBugSenseHelper() {
        return BugSenseHelper.getInstance();
    }

    @Singleton Executor provideExecutor(ExecutorService executorService) {
        return executorService;
    }

    ThreadedSerialExecutor provideThreadedSerialExecutor(ExecutorService executorService) {
        return new ThreadedSerialExecutor(executorService);
    }

    LogInterface provideLogInterface() {
        return Logger.NORMAL_LOG;
    }

    Clock provideClock() {
        return new ClockImpl();
    }

    /**
     * AppConsts must be bound by another module; the constants are read from it again on every
     * injection.
     */
    MarauderConst provideMarauderConst(AppConsts appConsts) {
        return appConsts.getMarauderConsts();
    }

    @Singleton BugReporter provideBugReporter(Context context, ListeningExecutorService executorService,
                                              @Named("main thread") ListeningExecutorService uiExecutorService,
                                              Eventer eventer, BugReporterFileUtil bugReporterFileUtil) {
        return new BugReporter(context, executorService, uiExecutorService, eventer, bugReporterFileUtil);
    }

    @Singleton ExperimentStorage provideExperimentStorage(CommonSettings commonSettings, Bus bus, ExperimentFactory experimentFactory) {
        return ExperimentStorage.create(commonSettings, bus, experimentFactory);
    }
}
