/*
 * Registers fourteen ExtendModule methods as provider bindings that Dagger's linker can wire into
 * an object graph. getBindings gives the BindingsGroup one adapter per key. The linker then calls
 * each adapter's attach to fetch bindings for the method's parameters, and getDependencies to
 * report them for graph checks. Only after that linking does get run: it pulls each dependency's
 * instance and passes it to the matching module method. Ten adapters flag their result as a
 * singleton, so the graph keeps the first instance; the EventsFilter, NotificationManagerWrapper,
 * ExperimentFactory and EventNotifier adapters do not, so their module method runs on every
 * request.
 */
package com.meltelio.android.onavoid;

import android.content.Context;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.BugSenseHelper;
import com.meltelio.android.common.DatabaseWrapper;
import com.meltelio.android.common.ErrorHelper;
import com.meltelio.android.common.client.event.EventFactoryRepositoryInterface;
import com.meltelio.android.common.client.event.EventNotifier;
import com.meltelio.android.common.service.experiment.ExperimentFactory;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.FacebookRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface;
import com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface;
import com.meltelio.android.common.utils.EventsFilter;
import com.meltelio.android.common.utils.NotificationManagerWrapper;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;
import com.meltelio.android.onavoid.utils.MeltelioNotificationManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager of modules and plans for creating instances thereof.
 */
public final class ExtendModule$$ModuleAdapter extends ModuleAdapter<ExtendModule> {
  private static final String[] INJECTS = { "members/com.meltelio.android.onavoid.gui.activity.TermsOfServiceActivity", "members/com.meltelio.android.onavoid.storage.repository.SystemRepository", "com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface", "members/com.meltelio.android.onavoid.gui.activity.LauncherActivity", "members/com.meltelio.android.onavoid.MeltelioExtendApplication", "members/com.meltelio.android.onavoid.gui.activity.NewSettingsActivity", "members/com.meltelio.android.onavoid.gui.activity.IntroductionScreenActivity", "members/com.meltelio.android.onavoid.gui.activity.NuxConnectVpnFragment", "members/com.meltelio.android.onavoid.gui.activity.NuxWelcomeFragment", "members/com.meltelio.android.onavoid.gui.activity.PreVpnViewFragment", "members/com.meltelio.android.onavoid.gui.activity.NavigationListActivity", "members/com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper", "members/com.meltelio.android.onavoid.service.BackgroundService", "members/com.meltelio.android.onavoid.storage.ExtendSettings", "members/com.meltelio.android.common.utils.GooglePlayServicesUtils", "members/com.meltelio.android.onavoid.utils.MeltelioNotificationManager", "members/com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService", "members/com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService", "members/com.meltelio.android.onavoid.gui.activity.CycleListFragment", "members/com.meltelio.android.onavoid.service.ExtendPingIntentService", "members/com.meltelio.android.onavoid.gui.activity.OverviewTabletFragment", "members/com.meltelio.android.onavoid.gui.activity.OverviewPhoneFragment", "members/com.meltelio.android.onavoid.gui.activity.HistoricTabbedCycleReportsFragment", "members/com.meltelio.android.onavoid.gui.activity.CurrentTabbedCycleReportsFragment", "members/com.meltelio.android.onavoid.gui.activity.SampleTabbedCycleReportsFragment", "members/com.meltelio.android.onavoid.gui.notification.VpnNeedsApprovalNotification", "members/com.meltelio.android.onavoid.gui.OptionsMenuHelper", "members/com.meltelio.android.onavoid.service.vpn.LocalVpnService", "members/com.meltelio.android.onavoid.utils.CacheHelper", "members/com.meltelio.android.common.storage.CommonSettings", "members/com.meltelio.android.onavoid.gui.NativeInterfaceForJavascript", "members/com.meltelio.android.onavoid.gui.activity.ExtendTermsOfServiceFragment", "members/com.meltelio.android.onavoid.gui.activity.OverviewNoSavingsFragment", "members/com.meltelio.android.onavoid.gui.activity.ScreenZeroFragment", "members/com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotification", "members/com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotificationDecisionMaker", "members/com.meltelio.android.onavoid.receivers.PackageReplacedReceiver", "members/com.meltelio.android.onavoid.gui.activity.OverviewFragment", "members/com.meltelio.android.onavoid.gui.activity.OverviewActivity", "members/com.meltelio.android.onavoid.gui.activity.VpnAboutOverlayActivity", };
  /**
   * No class gets static-field injection from this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * Empty, so this module pulls in no others; the Context and the helper that provideErrorHelper
   * needs are requested by key but supplied by no adapter here.
   */
  private static final Class<?>[] INCLUDES = {  };

  public ExtendModule$$ModuleAdapter() {
    // Arguments in order: module class, entry keys, static injections, overrides, includes,
    // complete, library. overrides=false keeps these bindings from replacing others under the same
    // key. library=true tells graph validation not to report bindings here that no entry point
    // uses.
    super(ExtendModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  /**
   * Runs when the graph loads this module. Each call builds fresh adapters around the given module
   * instance, so every binding reads its values, such as the constants, from that one object. Each
   * key here is the fully qualified type name that the adapter also passes to its own super
   * constructor.
   */
  @Override public void getBindings(BindingsGroup map, ExtendModule module) {
    map.contributeProvidesBinding("com.meltelio.android.common.AppConsts", new ProvideAppConstsProvidesAdapter(module));
    // This key is also an entry key in INJECTS, so a direct graph lookup for it resolves through
    // this binding.
    map.contributeProvidesBinding("com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface", new ProvideRegistrationRepositoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.client.event.EventFactoryRepositoryInterface", new ProvideEventFactoryRepositoryInterfaceProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.ErrorHelper", new ProvideErrorHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.DatabaseWrapper", new ProvideDatabaseWrapperProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface", new ProvideSyncClientRepositoryInterfaceProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface", new ProvideCompressionRepositoryInterfaceProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface", new ProvideDebuggingRepositoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.storage.repository.interfaces.FacebookRepositoryInterface", new ProvideFacebookRepositoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.utils.EventsFilter", new ProvideEventsFilterProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.utils.NotificationManagerWrapper", new ProvideNotificationManagerWrapperProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.storage.CommonSettings", new ProvideCommonSettingsProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.service.experiment.ExperimentFactory", new ProvideExperimentFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.meltelio.android.common.client.event.EventNotifier", new ProvideEventNotifierProvidesAdapter(module));
  }

  /**
   * Provides the default implementation of the module's AppConsts
   */
  public static final class ProvideAppConstsProvidesAdapter extends ProvidesBinding<AppConsts> implements Provider<AppConsts> {
    /**
     * Module instance whose methods produce the values; every adapter built in the same
     * getBindings call shares it.
     */
    private final ExtendModule module;

    public ProvideAppConstsProvidesAdapter(ExtendModule module) {
      // Arguments: provided key, singleton flag, declaring module, method name. With the flag true
      // the linker keeps the first result, so provideAppConsts runs once per graph and every
      // injection sees the same constants object.
      super("com.meltelio.android.common.AppConsts", true, "com.meltelio.android.onavoid.ExtendModule", "provideAppConsts");
      this.module = module;
      // Marks the binding as library, so an AppConsts binding that nothing injects is not reported
      // as unused.
      setLibrary(true);
    }

    @Override
    public AppConsts get() {
      // There are no dependencies, so attach and getDependencies keep their inherited behaviour
      // and get needs no linked binding.
      return module.provideAppConsts();
    }
  }

  /**
   * Provides the default implementation of the module's RegistrationRepositoryInterface
   */
  public static final class ProvideRegistrationRepositoryProvidesAdapter extends ProvidesBinding<RegistrationRepositoryInterface> implements Provider<RegistrationRepositoryInterface> {
    private final ExtendModule module;
    /**
     * Null until attach runs; get dereferences it, so calling get before the linker has attached
     * this binding throws a NullPointerException.
     */
    private Binding<SystemRepository> systemRepository;

    public ProvideRegistrationRepositoryProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.storage.repository.interfaces.RegistrationRepositoryInterface", true, "com.meltelio.android.onavoid.ExtendModule", "provideRegistrationRepository");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Asks the linker for the SystemRepository binding, naming ExtendModule as the requirer and
      // this class's loader to find the type. The cast is unchecked, so the key string must name
      // the type the field declares, or get fails with a ClassCastException.
      systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the dependency lets the graph check that SystemRepository can be built, and link
      // it before this binding is used. injectMembersBindings stays empty because this adapter
      // injects no fields.
      getBindings.add(systemRepository);
    }

    @Override
    public RegistrationRepositoryInterface get() {
      // Fetches a repository, whose sharing follows SystemRepository's own binding, and the module
      // returns it unchanged as the interface. Because of the singleton flag, that first result is
      // kept for later requests.
      return module.provideRegistrationRepository(systemRepository.get());
    }
  }

  /**
   * Provides the default implementation of the module's EventFactoryRepositoryInterface
   */
  public static final class ProvideEventFactoryRepositoryInterfaceProvidesAdapter extends ProvidesBinding<EventFactoryRepositoryInterface> implements Provider<EventFactoryRepositoryInterface> {
    private final ExtendModule module;
    /**
     * Holds the same SystemRepository binding as the registration adapter; attach sets it.
     */
    private Binding<SystemRepository> systemRepository;

    public ProvideEventFactoryRepositoryInterfaceProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.client.event.EventFactoryRepositoryInterface", true, "com.meltelio.android.onavoid.ExtendModule", "provideEventFactoryRepositoryInterface");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Same key, requirer and loader as the registration adapter's request, so both adapters
      // resolve to one SystemRepository binding.
      systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the repository so the graph links it before get can run.
      getBindings.add(systemRepository);
    }

    @Override
    public EventFactoryRepositoryInterface get() {
      // The module passes the repository back untouched. This key and
      // RegistrationRepositoryInterface therefore yield one object whenever the SystemRepository
      // binding hands out a shared instance.
      return module.provideEventFactoryRepositoryInterface(systemRepository.get());
    }
  }

  /**
   * Provides the default implementation of the module's ErrorHelper
   */
  public static final class ProvideErrorHelperProvidesAdapter extends ProvidesBinding<ErrorHelper> implements Provider<ErrorHelper> {
    private final ExtendModule module;
    /**
     * Binding for the helper that the module wraps; attach sets it, and no adapter in this class
     * provides that key.
     */
    private Binding<BugSenseHelper> bugSenseHelper;

    public ProvideErrorHelperProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.ErrorHelper", true, "com.meltelio.android.onavoid.ExtendModule", "provideErrorHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Unlike the repository keys, this one has no provider among these adapters, so the linker
      // must resolve it from the rest of the graph.
      bugSenseHelper = (Binding<BugSenseHelper>) linker.requestBinding("com.meltelio.android.common.BugSenseHelper", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the helper means a graph without it fails validation instead of failing later
      // inside get.
      getBindings.add(bugSenseHelper);
    }

    @Override
    public ErrorHelper get() {
      // Unlike the repository adapters, the module builds a new ErrorHelper here from the helper
      // and the build's INTERNAL flag. The singleton flag keeps that to once per graph.
      return module.provideErrorHelper(bugSenseHelper.get());
    }
  }

  /**
   * Provides the default implementation of the module's DatabaseWrapper
   */
  public static final class ProvideDatabaseWrapperProvidesAdapter extends ProvidesBinding<DatabaseWrapper> implements Provider<DatabaseWrapper> {
    private final ExtendModule module;
    /**
     * Binding for the app's database wrapper subtype; null until attach.
     */
    private Binding<ExtendDatabaseWrapper> extendDatabaseWrapper;

    public ProvideDatabaseWrapperProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.DatabaseWrapper", true, "com.meltelio.android.onavoid.ExtendModule", "provideDatabaseWrapper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // ExtendDatabaseWrapper is also a "members/" entry key in INJECTS, so the graph can fill its
      // injected fields too.
      extendDatabaseWrapper = (Binding<ExtendDatabaseWrapper>) linker.requestBinding("com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the wrapper as this binding's only dependency.
      getBindings.add(extendDatabaseWrapper);
    }

    @Override
    public DatabaseWrapper get() {
      // Exposes the ExtendDatabaseWrapper instance under the common DatabaseWrapper key, so common
      // code asking for DatabaseWrapper gets this subtype's object.
      return module.provideDatabaseWrapper(extendDatabaseWrapper.get());
    }
  }

  /**
   * Provides the default implementation of the module's SyncClientRepositoryInterface
   */
  public static final class ProvideSyncClientRepositoryInterfaceProvidesAdapter extends ProvidesBinding<SyncClientRepositoryInterface> implements Provider<SyncClientRepositoryInterface> {
    private final ExtendModule module;
    /**
     * Named repository, but it holds the same SystemRepository binding as the other repository
     * adapters.
     */
    private Binding<SystemRepository> repository;

    public ProvideSyncClientRepositoryInterfaceProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface", true, "com.meltelio.android.onavoid.ExtendModule", "provideSyncClientRepositoryInterface");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Same SystemRepository request as the other repository adapters.
      repository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the repository so it is linked before get.
      getBindings.add(repository);
    }

    @Override
    public SyncClientRepositoryInterface get() {
      // Returns SystemRepository viewed as SyncClientRepositoryInterface; it is built once per
      // graph because the flag is true.
      return module.provideSyncClientRepositoryInterface(repository.get());
    }
  }

  /**
   * Provides the default implementation of the module's CompressionRepositoryInterface
   */
  public static final class ProvideCompressionRepositoryInterfaceProvidesAdapter extends ProvidesBinding<CompressionRepositoryInterface> implements Provider<CompressionRepositoryInterface> {
    private final ExtendModule module;
    /**
     * Another handle on the SystemRepository binding, set in attach.
     */
    private Binding<SystemRepository> repository;

    public ProvideCompressionRepositoryInterfaceProvidesAdapter(ExtendModule module) {
      // Of the six repository keys served by SystemRepository, this is the only one whose
      // interface lives in the app's own package rather than the common one.
      super("com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface", true, "com.meltelio.android.onavoid.ExtendModule", "provideCompressionRepositoryInterface");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Same SystemRepository request as the other repository adapters.
      repository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the repository as the sole dependency.
      getBindings.add(repository);
    }

    @Override
    public CompressionRepositoryInterface get() {
      // Returns the repository as CompressionRepositoryInterface.
      return module.provideCompressionRepositoryInterface(repository.get());
    }
  }

  /**
   * Provides the default implementation of the module's DebuggingRepositoryInterface
   */
  public static final class ProvideDebuggingRepositoryProvidesAdapter extends ProvidesBinding<DebuggingRepositoryInterface> implements Provider<DebuggingRepositoryInterface> {
    private final ExtendModule module;
    /**
     * SystemRepository binding, null until attach.
     */
    private Binding<SystemRepository> systemRepository;

    public ProvideDebuggingRepositoryProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface", true, "com.meltelio.android.onavoid.ExtendModule", "provideDebuggingRepository");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Same SystemRepository request as the other repository adapters.
      systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the repository as the sole dependency.
      getBindings.add(systemRepository);
    }

    @Override
    public DebuggingRepositoryInterface get() {
      // Returns the repository as DebuggingRepositoryInterface; kept after the first call.
      return module.provideDebuggingRepository(systemRepository.get());
    }
  }

  /**
   * Provides the default implementation of the module's FacebookRepositoryInterface
   */
  public static final class ProvideFacebookRepositoryProvidesAdapter extends ProvidesBinding<FacebookRepositoryInterface> implements Provider<FacebookRepositoryInterface> {
    private final ExtendModule module;
    /**
     * SystemRepository binding, null until attach; the last of six adapters that share this key.
     */
    private Binding<SystemRepository> systemRepository;

    public ProvideFacebookRepositoryProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.storage.repository.interfaces.FacebookRepositoryInterface", true, "com.meltelio.android.onavoid.ExtendModule", "provideFacebookRepository");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Same SystemRepository request as the other repository adapters.
      systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the repository as the sole dependency.
      getBindings.add(systemRepository);
    }

    @Override
    public FacebookRepositoryInterface get() {
      // Returns the repository under this adapter's interface key.
      return module.provideFacebookRepository(systemRepository.get());
    }
  }

  /**
   * Unscoped binding for the event filter, so each injection calls provideEventsFilter and
   * receives a new filter object.
   */
  public static final class ProvideEventsFilterProvidesAdapter extends ProvidesBinding<EventsFilter> implements Provider<EventsFilter> {
    private final ExtendModule module;

    public ProvideEventsFilterProvidesAdapter(ExtendModule module) {
      // The singleton flag is false, matching the absent @Singleton on provideEventsFilter.
      super("com.meltelio.android.common.utils.EventsFilter", false, "com.meltelio.android.onavoid.ExtendModule", "provideEventsFilter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public EventsFilter get() {
      // Needs no other binding, so get works without attach.
      return module.provideEventsFilter();
    }
  }

  /**
   * Exposes the notification manager under the NotificationManagerWrapper key, with one module
   * call per request.
   */
  public static final class ProvideNotificationManagerWrapperProvidesAdapter extends ProvidesBinding<NotificationManagerWrapper> implements Provider<NotificationManagerWrapper> {
    private final ExtendModule module;
    private Binding<MeltelioNotificationManager> meltelioNotificationManager;

    public ProvideNotificationManagerWrapperProvidesAdapter(ExtendModule module) {
      // The singleton flag is false, so the module method runs on each request. It returns
      // whatever the MeltelioNotificationManager binding supplies, and that binding's own scope
      // decides whether that object is shared.
      super("com.meltelio.android.common.utils.NotificationManagerWrapper", false, "com.meltelio.android.onavoid.ExtendModule", "provideNotificationManagerWrapper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the notification manager by its class name, which INJECTS also lists as a
      // "members/" key.
      meltelioNotificationManager = (Binding<MeltelioNotificationManager>) linker.requestBinding("com.meltelio.android.onavoid.utils.MeltelioNotificationManager", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the manager as the sole dependency.
      getBindings.add(meltelioNotificationManager);
    }

    @Override
    public NotificationManagerWrapper get() {
      // Fetches the manager and the module returns it as the wrapper type.
      return module.provideNotificationManagerWrapper(meltelioNotificationManager.get());
    }
  }

  /**
   * Provides the default implementation of the module's CommonSettings
   */
  public static final class ProvideCommonSettingsProvidesAdapter extends ProvidesBinding<CommonSettings> implements Provider<CommonSettings> {
    private final ExtendModule module;
    /**
     * Binding for the app's settings subtype; null until attach.
     */
    private Binding<ExtendSettings> extendSettings;

    public ProvideCommonSettingsProvidesAdapter(ExtendModule module) {
      super("com.meltelio.android.common.storage.CommonSettings", true, "com.meltelio.android.onavoid.ExtendModule", "provideCommonSettings");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Both ExtendSettings and CommonSettings appear in INJECTS as "members/" keys, so their
      // fields can also be injected.
      extendSettings = (Binding<ExtendSettings>) linker.requestBinding("com.meltelio.android.onavoid.storage.ExtendSettings", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the settings as the sole dependency.
      getBindings.add(extendSettings);
    }

    @Override
    public CommonSettings get() {
      // Returns the ExtendSettings object under the CommonSettings key, cached after the first
      // call.
      return module.provideCommonSettings(extendSettings.get());
    }
  }

  /**
   * Provides the default implementation of the module's ExperimentFactory
   */
  public static final class ProvideExperimentFactoryProvidesAdapter extends ProvidesBinding<ExperimentFactory> implements Provider<ExperimentFactory> {
    private final ExtendModule module;

    public ProvideExperimentFactoryProvidesAdapter(ExtendModule module) {
      // Not a singleton: every request reaches provideExperimentFactory, which builds a new
      // factory.
      super("com.meltelio.android.common.service.experiment.ExperimentFactory", false, "com.meltelio.android.onavoid.ExtendModule", "provideExperimentFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ExperimentFactory get() {
      // No dependencies, so get runs without attach.
      return module.provideExperimentFactory();
    }
  }

  /**
   * Provides the default implementation of the module's EventNotifier
   */
  public static final class ProvideEventNotifierProvidesAdapter extends ProvidesBinding<EventNotifier> implements Provider<EventNotifier> {
    private final ExtendModule module;
    /**
     * Context binding, set in attach; get reads it each time a notifier is built.
     */
    private Binding<Context> context;

    public ProvideEventNotifierProvidesAdapter(ExtendModule module) {
      // The singleton flag is false, so each request, such as each EventNotificationActiveQueue
      // the graph builds, gets a new notifier.
      super("com.meltelio.android.common.client.event.EventNotifier", false, "com.meltelio.android.onavoid.ExtendModule", "provideEventNotifier");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // The application context comes from the common module's Context binding.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ExtendModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the context as the sole dependency.
      getBindings.add(context);
    }

    @Override
    public EventNotifier get() {
      // Passes the context to the module, which wraps it in a new notifier.
      return module.provideEventNotifier(context.get());
    }
  }
}
