/*
 * Creates and fills WebApiClient.Factory objects for the Dagger graph through field injection.
 * attach resolves bindings for the four injected fields, and all of them are reported as
 * members-injection dependencies because the factory has a no-argument constructor. get builds the
 * factory and calls injectMembers, which writes each field directly, so attach must run before
 * either method.
 */
package com.meltelio.android.common.client;

import android.content.Context;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for a class that has {@code @Inject} fields.
 * This binding injects the dependencies into the class's fields.
 */
@SuppressWarnings("unused")
public final class WebApiClient$Factory$$InjectAdapter extends Binding<WebApiClient.Factory> implements MembersInjector<WebApiClient.Factory>, Provider<WebApiClient.Factory> {

  private Binding<Context> context;
  private Binding<Eventer> eventer;
  private Binding<AppConsts> appConsts;
  private Binding<CommonSettings> commonSettings;

  public WebApiClient$Factory$$InjectAdapter() {
    super("com.meltelio.android.common.client.WebApiClient$Factory", "members/com.meltelio.android.common.client.WebApiClient$Factory", false, WebApiClient.Factory.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", WebApiClient.Factory.class, getClass().getClassLoader());
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", WebApiClient.Factory.class, getClass().getClassLoader());
    appConsts = (Binding<AppConsts>) linker.requestBinding("com.meltelio.android.common.AppConsts", WebApiClient.Factory.class, getClass().getClassLoader());
    commonSettings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", WebApiClient.Factory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because constructing the factory takes no arguments.
    injectMembersBindings.add(context);
    injectMembersBindings.add(eventer);
    injectMembersBindings.add(appConsts);
    injectMembersBindings.add(commonSettings);
  }

  @Override
  public WebApiClient.Factory get() {
    // Without the following injectMembers call, create would pass four null values into
    // WebApiClient.
    WebApiClient.Factory result = new WebApiClient.Factory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebApiClient.Factory object) {
    // The fields are package-private, which lets this adapter in the same package assign them
    // directly; each value is resolved from its binding at injection time.
    object.context = context.get();
    object.eventer = eventer.get();
    object.appConsts = appConsts.get();
    object.commonSettings = commonSettings.get();
  }

}
