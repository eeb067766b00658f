/*
 * Dagger binding that builds and fills an ExtendPingIntentService. attach resolves CommonSettings
 * and SystemRepository by their class-name keys, plus the members-only binding of the
 * PingIntentService superclass; getDependencies lists all three. injectMembers sets this class's
 * two fields and then hands the same object to the superclass binding so PingIntentService's own
 * injected fields are filled as well. get constructs with the no-argument constructor and injects,
 * so attach has to run first.
 */
package com.meltelio.android.onavoid.service;

import com.meltelio.android.common.service.PingIntentService;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExtendPingIntentService$$InjectAdapter extends Binding<ExtendPingIntentService> implements MembersInjector<ExtendPingIntentService>, Provider<ExtendPingIntentService> {
  private Binding<CommonSettings> commonSettings;
  private Binding<SystemRepository> systemRepository;
  private Binding<PingIntentService> supertype;

  public ExtendPingIntentService$$InjectAdapter() {
    super("com.meltelio.android.onavoid.service.ExtendPingIntentService", "members/com.meltelio.android.onavoid.service.ExtendPingIntentService", false, ExtendPingIntentService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    commonSettings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", ExtendPingIntentService.class, getClass().getClassLoader());
    systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", ExtendPingIntentService.class, getClass().getClassLoader());
    // Requested by the members key because only PingIntentService's field injection is needed,
    // never a way to construct it; the false flag lets that superclass have no injectable members.
    supertype = (Binding<PingIntentService>) linker.requestBinding("members/com.meltelio.android.common.service.PingIntentService", ExtendPingIntentService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(commonSettings);
    injectMembersBindings.add(systemRepository);
    // The superclass binding counts as a dependency too, so it is linked before this binding is
    // used.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ExtendPingIntentService get() {
    ExtendPingIntentService result = new ExtendPingIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtendPingIntentService object) {
    object.commonSettings = commonSettings.get();
    object.systemRepository = systemRepository.get();
    // Runs after the subclass fields are set, so one call fills fields from both levels of the
    // class hierarchy.
    supertype.injectMembers(object);
  }

}
