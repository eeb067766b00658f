/*
 * Supplies Registrator instances to the Dagger object graph by resolving four bindings and passing
 * their values to the Registrator constructor. attach must run before get, because it fills the
 * binding fields that get reads. getDependencies reports the same four bindings so the linker
 * resolves them before any Registrator is built.
 */
package com.meltelio.android.common.client;

import android.content.Context;

import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.GooglePlayServicesUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Registrator$$InjectAdapter extends Binding<Registrator> implements Provider<Registrator> {
  private Binding<Context> context;
  private Binding<Provider<WebApiClient>> webApiClientProvider;
  private Binding<GooglePlayServicesUtils> googlePlayServicesUtils;
  private Binding<CommonSettings> settings;

  public Registrator$$InjectAdapter() {
    super("com.meltelio.android.common.client.Registrator", "members/com.meltelio.android.common.client.Registrator", false, Registrator.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by its full key string. The Provider key requested next makes the
    // graph hand over a provider instead of one WebApiClient, so Registrator can call it again for
    // each registration request.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", Registrator.class, getClass().getClassLoader());
    webApiClientProvider = (Binding<Provider<WebApiClient>>) linker.requestBinding("javax.inject.Provider<com.meltelio.android.common.client.WebApiClient>", Registrator.class, getClass().getClassLoader());
    googlePlayServicesUtils = (Binding<GooglePlayServicesUtils>) linker.requestBinding("com.meltelio.android.common.utils.GooglePlayServicesUtils", Registrator.class, getClass().getClassLoader());
    settings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", Registrator.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(webApiClientProvider);
    getBindings.add(googlePlayServicesUtils);
    getBindings.add(settings);
  }

  @Override
  public Registrator get() {
    // The argument order must match the Registrator constructor: context, web client provider,
    // Play services helper, settings.
    Registrator result = new Registrator(context.get(), webApiClientProvider.get(), googlePlayServicesUtils.get(), settings.get());
    return result;
  }
}
