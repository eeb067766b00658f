package com.meltelio.android.onavoid.service;

import com.meltelio.android.common.service.TableSyncSchedulerService;
import com.meltelio.android.common.storage.AnalyticsTable;
import com.meltelio.android.onavoid.client.SyncClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing members injected into com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService.
 * Can inject {@code com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService}.
 * Use {@link #get()} or {@link #injectMembers(com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService)}.
 */
public final class ExtendTableSyncSchedulerService$$InjectAdapter extends Binding<ExtendTableSyncSchedulerService> implements MembersInjector<ExtendTableSyncSchedulerService>, Provider<ExtendTableSyncSchedulerService> {

  private  Binding<SyncClient.Factory> syncClientFactory;
  private  Binding<AnalyticsTable> analyticsTable;
  private  Binding<TableSyncSchedulerService> supertype;

  /** Note: This constructor should only be used by the Dagger framework. User code should never directly call it.*/
  public ExtendTableSyncSchedulerService$$InjectAdapter() {
    // The "members/" key lets this binding serve member injection as well as provision. false
    // means a new instance is made on every get().
    super("com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService", "members/com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService", false, ExtendTableSyncSchedulerService.class);
  }

  /** Note: This method should only be used by the Dagger framework. User code should never directly call it. */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    syncClientFactory = (Binding<SyncClient.Factory>) linker.requestBinding("com.meltelio.android.onavoid.client.SyncClient$Factory", ExtendTableSyncSchedulerService.class, getClass().getClassLoader());
    analyticsTable = (Binding<AnalyticsTable>) linker.requestBinding("com.meltelio.android.common.storage.AnalyticsTable", ExtendTableSyncSchedulerService.class, getClass().getClassLoader());
    // The trailing flags let the supertype have no injectable members without failing linking.
    supertype = (Binding<TableSyncSchedulerService>) linker.requestBinding("members/com.meltelio.android.common.service.TableSyncSchedulerService", ExtendTableSyncSchedulerService.class, getClass().getClassLoader(), false, true);
  }

  /** Note: This method should only be used by the Dagger framework. User code should never directly call it. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and nothing into getBindings, because the no-arg
    // constructor takes no dependencies.
    injectMembersBindings.add(syncClientFactory);
    injectMembersBindings.add(analyticsTable);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ExtendTableSyncSchedulerService get() {
    // Built with the plain constructor, so the injected fields stay null until injectMembers runs.
    ExtendTableSyncSchedulerService result = new ExtendTableSyncSchedulerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtendTableSyncSchedulerService object) {
    // This class's fields are set first, then the superclass's injected members. Both are done
    // before the service is returned.
    object.syncClientFactory = syncClientFactory.get();
    object.analyticsTable = analyticsTable.get();
    supertype.injectMembers(object);
  }

}
