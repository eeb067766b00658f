/*
 * Registers each provider method of CommonModule with Dagger's object graph, using one small
 * binding class per provided type. getBindings files every binding under a string key. When the
 * graph links, each binding's attach looks up the keys of the values its module method takes,
 * getDependencies reports those keys so the graph can check them, and get calls the module method
 * with the resolved values. The module is marked incomplete because it requests several keys that
 * it never contributes, such as AppConsts, CommonSettings, Eventer and ExperimentFactory, so
 * another module in the graph must supply them. Keys are plain strings, so a requested key must
 * match a contributed key character for character.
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
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.MarauderConst;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link CommonModule}.
 */
public final class CommonModule$$ModuleAdapter extends ModuleAdapter<CommonModule> {
  /**
   * Entry points this module declares. Keys that start with "members/" ask for field injection
   * into that class, while the one plain key asks for an instance of the repository interface.
   */
  private static final String[] INJECTS = { "members/com.meltelio.android.common.gui.TermsOfServiceFragment", "com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface", "members/com.meltelio.android.common.client.ConfigChangeUploaderService", "members/com.meltelio.android.common.gui.TextViewerFragment", "members/com.meltelio.android.common.gui.TermsOfServiceFragment", "members/com.meltelio.android.common.client.ConfigChangeUploaderService", "members/com.meltelio.android.common.storage.FileBackedPreference", "members/com.meltelio.android.common.storage.Eventer", "members/com.meltelio.android.common.gui.OpenSourceLicensesActivity", "members/com.meltelio.android.common.client.WebApiClient", "members/com.meltelio.android.common.utils.DbRetryUtil", "members/com.meltelio.android.common.bugreporter.BugReportActivity", "members/com.meltelio.android.common.bugreporter.BugReportThankYouActivity", "members/com.meltelio.android.common.bugreporter.BugReporterImagePicker", "members/com.meltelio.android.common.bugreporter.BugReporterFileUtil", "members/com.meltelio.android.common.bugreporter.BugReporter", "members/com.meltelio.android.common.starrating.InternalStarRatingDialog", "members/com.meltelio.android.common.starrating.InternalStarRatingThankYouDialog", "members/com.meltelio.android.common.starrating.InternalStarRatingFeedbackActivity", "members/com.meltelio.android.common.rageshake.RageShake", "members/com.meltelio.android.common.rageshake.RageShakeDialog", "members/com.meltelio.android.common.rageshake.RageShakePromoteDialog", "members/com.meltelio.android.common.client.AnalyticsForwardingReceiver", "members/com.meltelio.android.common.service.experiment.QEExperiment", "members/com.meltelio.android.common.utils.OneTimeExecutor", };
  /**
   * No static fields are injected here and no other modules are pulled in, so both arrays stay
   * empty.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public CommonModule$$ModuleAdapter() {
    // overrides false means these bindings may not replace bindings of the same key from other
    // modules. complete false lets the graph accept keys this module uses but does not provide.
    // library true keeps bindings that nobody injects from being reported as errors.
    super(CommonModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  @Override public void getBindings(BindingsGroup map, CommonModule module) {
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.google.gson.Gson", new ProvideGsonProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideApplicationResourcesProvidesAdapter(module));
    map.contributeProvidesBinding("java.util.concurrent.ExecutorService", new ProvideExecutorServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.google.common.util.concurrent.ListeningExecutorService", new ProvideListeningExecutorServiceProvidesAdapter(module));
    // The Named qualifier is part of the key string, so this binding and the plain
    // ListeningExecutorService binding above exist side by side without a key clash.
    map.contributeProvidesBinding("@javax.inject.Named(value=main thread)/com.google.common.util.concurrent.ListeningExecutorService", new ProvideMainThreadListeningExecutorServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.google.common.util.concurrent.ListeningScheduledExecutorService", new ProvideListeningScheduledExecutorServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.BugSenseHelper", new ProvideBugSenseHelperProvidesAdapter(module));
    // Executor, ExecutorService and ListeningExecutorService form a chain. Executor's adapter
    // requests ExecutorService, whose adapter requests ListeningExecutorService, which returns the
    // shared cached pool, so all three keys yield one object.
    map.contributeProvidesBinding("java.util.concurrent.Executor", new ProvideExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.utils.ThreadedSerialExecutor", new ProvideThreadedSerialExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.utils.LogInterface", new ProvideLogInterfaceProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.utils.Clock", new ProvideClockProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.utils.MarauderConst", new ProvideMarauderConstProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.bugreporter.BugReporter", new ProvideBugReporterProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.service.experiment.ExperimentStorage", new ProvideExperimentStorageProvidesAdapter(module));
  }

  /**
   * A {@code Binding<ExperimentStorage>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code ExperimentStorage}
   * to {@code CommonModule.provideExperimentStorage()}.
   */
  public static final class ProvideExperimentStorageProvidesAdapter extends ProvidesBinding<ExperimentStorage>
      implements Provider<ExperimentStorage> {
    /**
     * The module instance whose provideExperimentStorage is invoked; it is set once in the
     * constructor and never replaced.
     */
    private final CommonModule module;
    /**
     * These three bindings stay null until attach runs, so get relies on the linker calling attach
     * before any instance is requested.
     */
    private Binding<CommonSettings> settings;
    private Binding<Bus> bus;
    private Binding<ExperimentFactory> experimentFactory;

    public ProvideExperimentStorageProvidesAdapter(CommonModule module) {
      // The arguments are key, singleton flag, module class name and method name. true matches the
      // @Singleton on the module method, so the graph keeps the first ExperimentStorage and hands
      // that same object to every injectee.
      super("com.meltelio.android.common.service.experiment.ExperimentStorage", true, "com.meltelio.android.common.CommonModule", "provideExperimentStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // requestBinding returns an untyped Binding, hence the unchecked casts. CommonSettings and
      // ExperimentFactory are not contributed by this module, so linking needs another module that
      // binds those exact key strings.
      settings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", CommonModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CommonModule.class, getClass().getClassLoader());
      experimentFactory = (Binding<ExperimentFactory>) linker.requestBinding("com.meltelio.android.common.service.experiment.ExperimentFactory", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring all three arguments here lets the graph check, before any get, that each one has
      // a binding and that there is no cycle.
      getBindings.add(settings);
      getBindings.add(bus);
      getBindings.add(experimentFactory);
    }

    @Override
    public ExperimentStorage get() {
      // Each argument is fetched from its binding at call time. Bus is itself bound as a
      // singleton, so the storage posts on the same bus that every other injectee registers with.
      return module.provideExperimentStorage(settings.get(), bus.get(), experimentFactory.get());
    }
  }

  /**
   * A {@code Binding<BugReporter>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code BugReporter}
   * to {@code CommonModule.provideBugReporter()}.
   */
  public static final class ProvideBugReporterProvidesAdapter extends ProvidesBinding<BugReporter>
      implements Provider<BugReporter> {
    private final CommonModule module;
    private Binding<Context> context;
    /**
     * executorService and uiExecutorService share a type and differ only in the key requested in
     * attach: the first holds the cached background pool, the second the main-thread executor.
     */
    private Binding<ListeningExecutorService> executorService;
    private Binding<ListeningExecutorService> uiExecutorService;
    private Binding<Eventer> eventer;
    private Binding<BugReporterFileUtil> bugReporterFileUtil;

    public ProvideBugReporterProvidesAdapter(CommonModule module) {
      super("com.meltelio.android.common.bugreporter.BugReporter", true, "com.meltelio.android.common.CommonModule", "provideBugReporter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", CommonModule.class, getClass().getClassLoader());
      executorService = (Binding<ListeningExecutorService>) linker.requestBinding("com.google.common.util.concurrent.ListeningExecutorService", CommonModule.class, getClass().getClassLoader());
      // The qualified key selects the main-thread executor. Requesting the plain
      // ListeningExecutorService key instead would put the background pool into the UI executor
      // slot.
      uiExecutorService = (Binding<ListeningExecutorService>) linker.requestBinding("@javax.inject.Named(value=main thread)/com.google.common.util.concurrent.ListeningExecutorService", CommonModule.class, getClass().getClassLoader());
      eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", CommonModule.class, getClass().getClassLoader());
      bugReporterFileUtil = (Binding<BugReporterFileUtil>) linker.requestBinding("com.meltelio.android.common.bugreporter.BugReporterFileUtil", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // These go into a Set, so their order has no effect; get passes the arguments in the order
      // the module method declares them.
      getBindings.add(context);
      getBindings.add(executorService);
      getBindings.add(uiExecutorService);
      getBindings.add(eventer);
      getBindings.add(bugReporterFileUtil);
    }

    @Override
    public BugReporter get() {
      // The Context passed here is the application context stored by the module, because the
      // Context key resolves to provideApplicationContext.
      return module.provideBugReporter(context.get(), executorService.get(), uiExecutorService.get(), eventer.get(), bugReporterFileUtil.get());
    }
  }

  /**
   * A {@code Binding<MarauderConst>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code MarauderConst}
   * to {@code CommonModule.provideMarauderConst()}.
   */
  public static final class ProvideMarauderConstProvidesAdapter extends ProvidesBinding<MarauderConst>
      implements Provider<MarauderConst> {
    private final CommonModule module;
    /**
     * AppConsts has no binding in this module, so linking fails unless another module in the graph
     * provides the "com.meltelio.android.common.AppConsts" key.
     */
    private Binding<AppConsts> appConsts;

    public ProvideMarauderConstProvidesAdapter(CommonModule module) {
      // The singleton flag is false, matching the absence of @Singleton on the module method. Each
      // injection therefore fetches AppConsts and calls provideMarauderConst again.
      super("com.meltelio.android.common.utils.MarauderConst", false, "com.meltelio.android.common.CommonModule", "provideMarauderConst");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      appConsts = (Binding<AppConsts>) linker.requestBinding("com.meltelio.android.common.AppConsts", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(appConsts);
    }

    @Override
    public MarauderConst get() {
      return module.provideMarauderConst(appConsts.get());
    }
  }

  /**
   * A {@code Binding<Clock>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code Clock}
   * to {@code CommonModule.provideClock()}.
   */
  public static final class ProvideClockProvidesAdapter extends ProvidesBinding<Clock>
      implements Provider<Clock> {
    private final CommonModule module;

    public ProvideClockProvidesAdapter(CommonModule module) {
      // The singleton flag is false, so every injection point receives its own new ClockImpl.
      super("com.meltelio.android.common.utils.Clock", false, "com.meltelio.android.common.CommonModule", "provideClock");
      this.module = module;
      setLibrary(true);
    }

    /**
     * provideClock takes no arguments, so this adapter needs no attach or getDependencies and
     * keeps the base-class behaviour.
     */
    @Override
    public Clock get() {
      return module.provideClock();
    }
  }

  /**
   * A {@code Binding<LogInterface>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code LogInterface}
   * to {@code CommonModule.provideLogInterface()}.
   */
  public static final class ProvideLogInterfaceProvidesAdapter extends ProvidesBinding<LogInterface>
      implements Provider<LogInterface> {
    private final CommonModule module;

    public ProvideLogInterfaceProvidesAdapter(CommonModule module) {
      // The binding is not a singleton, yet the module returns the shared Logger.NORMAL_LOG each
      // time, so injectees still end up with one logger object.
      super("com.meltelio.android.common.utils.LogInterface", false, "com.meltelio.android.common.CommonModule", "provideLogInterface");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public LogInterface get() {
      return module.provideLogInterface();
    }
  }

  /**
   * A {@code Binding<ThreadedSerialExecutor>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code ThreadedSerialExecutor}
   * to {@code CommonModule.provideThreadedSerialExecutor()}.
   */
  public static final class ProvideThreadedSerialExecutorProvidesAdapter extends ProvidesBinding<ThreadedSerialExecutor>
      implements Provider<ThreadedSerialExecutor> {
    private final CommonModule module;
    private Binding<ExecutorService> executorService;

    public ProvideThreadedSerialExecutorProvidesAdapter(CommonModule module) {
      // The singleton flag is false, so each injectee gets its own ThreadedSerialExecutor, and
      // every one of them wraps the same shared ExecutorService.
      super("com.meltelio.android.common.utils.ThreadedSerialExecutor", false, "com.meltelio.android.common.CommonModule", "provideThreadedSerialExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the ExecutorService key, which chains on to ListeningExecutorService and so to
      // the cached pool.
      executorService = (Binding<ExecutorService>) linker.requestBinding("java.util.concurrent.ExecutorService", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(executorService);
    }

    @Override
    public ThreadedSerialExecutor get() {
      return module.provideThreadedSerialExecutor(executorService.get());
    }
  }

  /**
   * A {@code Binding<Executor>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code Executor}
   * to {@code CommonModule.provideExecutor()}.
   */
  public static final class ProvideExecutorProvidesAdapter extends ProvidesBinding<Executor>
      implements Provider<Executor> {
    private final CommonModule module;
    private Binding<ExecutorService> executorService;

    public ProvideExecutorProvidesAdapter(CommonModule module) {
      // The singleton flag is true, although the value returned is the ExecutorService object
      // itself, which is already shared.
      super("java.util.concurrent.Executor", true, "com.meltelio.android.common.CommonModule", "provideExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      executorService = (Binding<ExecutorService>) linker.requestBinding("java.util.concurrent.ExecutorService", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // The one dependency is reported so the graph links the ExecutorService binding before this
      // one is used.
      getBindings.add(executorService);
    }

    @Override
    public Executor get() {
      return module.provideExecutor(executorService.get());
    }
  }

  /**
   * A {@code Binding<BugSenseHelper>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code BugSenseHelper}
   * to {@code CommonModule.provideBugSenseHelper()}.
   */
  public static final class ProvideBugSenseHelperProvidesAdapter extends ProvidesBinding<BugSenseHelper>
      implements Provider<BugSenseHelper> {
    private final CommonModule module;

    public ProvideBugSenseHelperProvidesAdapter(CommonModule module) {
      // The module takes this value from BugSenseHelper.getInstance() rather than constructing
      // one. With the singleton flag set, the graph calls it once and reuses the result.
      super("com.meltelio.android.common.BugSenseHelper", true, "com.meltelio.android.common.CommonModule", "provideBugSenseHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public BugSenseHelper get() {
      return module.provideBugSenseHelper();
    }
  }

  /**
   * A {@code Binding<ListeningScheduledExecutorService>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code ListeningScheduledExecutorService}
   * to {@code CommonModule.provideListeningScheduledExecutorService()}.
   */
  public static final class ProvideListeningScheduledExecutorServiceProvidesAdapter extends ProvidesBinding<ListeningScheduledExecutorService>
      implements Provider<ListeningScheduledExecutorService> {
    private final CommonModule module;

    public ProvideListeningScheduledExecutorServiceProvidesAdapter(CommonModule module) {
      // The singleton flag is true, and the module hands back the static scheduled executor held
      // by MeltelioExecutors.
      super("com.google.common.util.concurrent.ListeningScheduledExecutorService", true, "com.meltelio.android.common.CommonModule", "provideListeningScheduledExecutorService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ListeningScheduledExecutorService get() {
      return module.provideListeningScheduledExecutorService();
    }
  }

  /**
   * A {@code Binding<ListeningExecutorService>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code @Named(value="main thread")/ListeningExecutorService}
   * to {@code CommonModule.provideMainThreadListeningExecutorService()}.
   */
  public static final class ProvideMainThreadListeningExecutorServiceProvidesAdapter extends ProvidesBinding<ListeningExecutorService>
      implements Provider<ListeningExecutorService> {
    private final CommonModule module;

    public ProvideMainThreadListeningExecutorServiceProvidesAdapter(CommonModule module) {
      super("@javax.inject.Named(value=main thread)/com.google.common.util.concurrent.ListeningExecutorService", true, "com.meltelio.android.common.CommonModule", "provideMainThreadListeningExecutorService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ListeningExecutorService get() {
      // This binding is a singleton, so every class asking for the main-thread executor shares one
      // MainThreadListeningExecutorService.
      return module.provideMainThreadListeningExecutorService();
    }
  }

  /**
   * A {@code Binding<ListeningExecutorService>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code ListeningExecutorService}
   * to {@code CommonModule.provideListeningExecutorService()}.
   */
  public static final class ProvideListeningExecutorServiceProvidesAdapter extends ProvidesBinding<ListeningExecutorService>
      implements Provider<ListeningExecutorService> {
    private final CommonModule module;

    public ProvideListeningExecutorServiceProvidesAdapter(CommonModule module) {
      // This key is the root of the executor chain. ExecutorService, Executor,
      // ThreadedSerialExecutor and BugReporter's background slot all resolve through it.
      super("com.google.common.util.concurrent.ListeningExecutorService", true, "com.meltelio.android.common.CommonModule", "provideListeningExecutorService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ListeningExecutorService get() {
      // Returns the static cached pool, so even a graph rebuilt from a new module instance hands
      // out the same pool.
      return module.provideListeningExecutorService();
    }
  }

  /**
   * A {@code Binding<ExecutorService>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code ExecutorService}
   * to {@code CommonModule.provideExecutorService()}.
   */
  public static final class ProvideExecutorServiceProvidesAdapter extends ProvidesBinding<ExecutorService>
      implements Provider<ExecutorService> {
    private final CommonModule module;
    private Binding<ListeningExecutorService> listeningExecutorService;

    public ProvideExecutorServiceProvidesAdapter(CommonModule module) {
      super("java.util.concurrent.ExecutorService", true, "com.meltelio.android.common.CommonModule", "provideExecutorService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Depends on the ListeningExecutorService binding instead of building its own pool, so this
      // key returns the very same object.
      listeningExecutorService = (Binding<ListeningExecutorService>) linker.requestBinding("com.google.common.util.concurrent.ListeningExecutorService", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(listeningExecutorService);
    }

    @Override
    public ExecutorService get() {
      // The module method returns its argument unchanged; the result differs from the
      // ListeningExecutorService value only in declared type.
      return module.provideExecutorService(listeningExecutorService.get());
    }
  }

  /**
   * A {@code Binding<Resources>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code Resources}
   * to {@code CommonModule.provideApplicationResources()}.
   */
  public static final class ProvideApplicationResourcesProvidesAdapter extends ProvidesBinding<Resources>
      implements Provider<Resources> {
    private final CommonModule module;
    private Binding<Context> context;

    public ProvideApplicationResourcesProvidesAdapter(CommonModule module) {
      super("android.content.res.Resources", true, "com.meltelio.android.common.CommonModule", "provideApplicationResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Context is resolved through the graph, so the Resources come from the application context
      // stored by the module.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Resources get() {
      // Because the binding is a singleton, getResources runs once, and later injections reuse
      // that Resources object.
      return module.provideApplicationResources(context.get());
    }
  }

  /**
   * A {@code Binding<Context>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code Context}
   * to {@code CommonModule.provideApplicationContext()}.
   */
  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final CommonModule module;

    public ProvideApplicationContextProvidesAdapter(CommonModule module) {
      // Context has no dependencies of its own. Resources and BugReporter both depend on it, so it
      // is the first value those bindings resolve.
      super("android.content.Context", true, "com.meltelio.android.common.CommonModule", "provideApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideApplicationContext();
    }
  }

  /**
   * A {@code Binding<Gson>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code Gson}
   * to {@code CommonModule.provideGson()}.
   */
  public static final class ProvideGsonProvidesAdapter extends ProvidesBinding<Gson>
      implements Provider<Gson> {
    private final CommonModule module;

    public ProvideGsonProvidesAdapter(CommonModule module) {
      // The binding is a singleton, so all injectees share one default-configured Gson.
      super("com.google.gson.Gson", true, "com.meltelio.android.common.CommonModule", "provideGson");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Gson get() {
      return module.provideGson();
    }
  }

  /**
   * A {@code Binding<Bus>} which implements
   * {@link javax.inject.Provider}, forwarding requests for {@code Bus}
   * to {@code CommonModule.provideBus()}.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus>
      implements Provider<Bus> {
    private final CommonModule module;

    public ProvideBusProvidesAdapter(CommonModule module) {
      // Sharing one Bus matters because posters and subscribers only see each other's events on
      // the same instance; ExperimentStorage receives this same instance too.
      super("com.squareup.otto.Bus", true, "com.meltelio.android.common.CommonModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Bus get() {
      return module.provideBus();
    }
  }
}
