package com.meltelio.android.onavoid.service;

import android.content.Context;

import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.onavoid.client.ExtendRegistrator;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing members injected into com.meltelio.android.onavoid.service.RegistrationManager.Factory.
 * Can inject {@code com.meltelio.android.onavoid.service.RegistrationManager.Factory}.
 * Use {@link #get()} or {@link #injectMembers(com.meltelio.android.onavoid.service.RegistrationManager.Factory)}.
 */
public final class RegistrationManager$Factory$$InjectAdapter extends Binding<RegistrationManager.Factory> implements MembersInjector<RegistrationManager.Factory>, Provider<RegistrationManager.Factory> {

  private  Binding<Context> context;
  private  Binding<SystemRepository> systemRepository;
  private  Binding<Provider<ExtendRegistrator>> extendRegistrator;
  private  Binding<Bus> bus;
  private  Binding<CommonSettings> settings;

  /** Note: This constructor should only be used by the Dagger framework. User code should never directly call it.*/
  public RegistrationManager$Factory$$InjectAdapter() {
    // The "members/" key lets this binding fill the fields of an existing Factory. false means
    // each get() makes a new Factory.
    super("com.meltelio.android.onavoid.service.RegistrationManager$Factory", "members/com.meltelio.android.onavoid.service.RegistrationManager$Factory", false, RegistrationManager.Factory.class);
  }

  /** Note: This method should only be used by the Dagger framework. User code should never directly call it. */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", RegistrationManager.Factory.class, getClass().getClassLoader());
    systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", RegistrationManager.Factory.class, getClass().getClassLoader());
    // The key is the Provider type itself. The Factory hands this Provider on, and
    // RegistrationManager calls get() on it at every registration attempt.
    extendRegistrator = (Binding<Provider<ExtendRegistrator>>) linker.requestBinding("javax.inject.Provider<com.meltelio.android.onavoid.client.ExtendRegistrator>", RegistrationManager.Factory.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", RegistrationManager.Factory.class, getClass().getClassLoader());
    settings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", RegistrationManager.Factory.class, getClass().getClassLoader());
  }

  /** Note: This method should only be used by the Dagger framework. User code should never directly call it. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into injectMembersBindings and none into getBindings, because Factory is built
    // with its no-arg constructor and filled by field injection.
    injectMembersBindings.add(context);
    injectMembersBindings.add(systemRepository);
    injectMembersBindings.add(extendRegistrator);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(settings);
  }

  @Override
  public RegistrationManager.Factory get() {
    // Every Factory field is null until injectMembers runs, so create() must not be called on an
    // instance built this way before injection.
    RegistrationManager.Factory result = new RegistrationManager.Factory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RegistrationManager.Factory object) {
    // These are direct field writes into Factory's @Inject fields. The fields must stay accessible
    // from this package for the adapter to set them.
    object.context = context.get();
    object.systemRepository = systemRepository.get();
    object.extendRegistrator = extendRegistrator.get();
    object.bus = bus.get();
    object.settings = settings.get();
  }

}
