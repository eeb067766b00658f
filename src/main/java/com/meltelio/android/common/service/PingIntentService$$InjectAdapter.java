/*
 * Dagger members-injection binding for PingIntentService. attach looks up a binding for each of
 * the four injected field types by class name. getDependencies reports those bindings as
 * members-injection dependencies so the graph links them. injectMembers copies one instance from
 * each binding into the service's fields. attach has to run before injectMembers, because the
 * binding fields stay null until then.
 */
package com.meltelio.android.common.service;

import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.utils.GooglePlayServicesUtils;
import com.meltelio.android.common.utils.InstallUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PingIntentService$$InjectAdapter extends Binding<PingIntentService> implements MembersInjector<PingIntentService> {
  private Binding<InstallUtils> installUtils;
  private Binding<EagerEventer> eagerEventer;
  private Binding<CommonSettings> commonSettings;
  private Binding<GooglePlayServicesUtils> googlePlayServicesUtils;

  public PingIntentService$$InjectAdapter() {
    // No provide key is given, so this binding only injects members of an existing instance and is
    // keyed by the service's members/ name.
    super(null, "members/com.meltelio.android.common.service.PingIntentService", false, PingIntentService.class);
  }

  @Override
  public void attach(Linker linker) {
    installUtils = (Binding<InstallUtils>) linker.requestBinding("com.meltelio.android.common.utils.InstallUtils", PingIntentService.class, getClass().getClassLoader());
    eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", PingIntentService.class, getClass().getClassLoader());
    commonSettings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", PingIntentService.class, getClass().getClassLoader());
    googlePlayServicesUtils = (Binding<GooglePlayServicesUtils>) linker.requestBinding("com.meltelio.android.common.utils.GooglePlayServicesUtils", PingIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(installUtils);
    injectMembersBindings.add(eagerEventer);
    injectMembersBindings.add(commonSettings);
    injectMembersBindings.add(googlePlayServicesUtils);
  }

  @Override
  public void injectMembers(PingIntentService object) {
    // These writes target PingIntentService's package-private fields by name, so renaming or
    // privatising a field there breaks this class.
    object.installUtils = installUtils.get();
    object.eagerEventer = eagerEventer.get();
    object.commonSettings = commonSettings.get();
    object.googlePlayServicesUtils = googlePlayServicesUtils.get();
  }
}
