/*
 * Builds WebApiClient instances for the Dagger object graph. attach looks up one binding per
 * constructor argument, plus a members binding for the ServerClient superclass. getDependencies
 * reports the five constructor bindings as needed for get, and the superclass binding as needed
 * for member injection. get calls the @Inject constructor with the five resolved values and then
 * runs the superclass member injection on the result, so attach must have run before get or
 * injectMembers.
 */
package com.meltelio.android.common.client;

import android.content.Context;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the given dependencies to class that has {@code @Inject} constructors.
 * This binding also injects the dependencies from the class's fields and methods.
 */
@SuppressWarnings("unused")
public final class WebApiClient$$InjectAdapter extends Binding<WebApiClient> implements MembersInjector<WebApiClient>, Provider<WebApiClient> {

  private Binding<Context> context;
  private Binding<Eventer> eventer;
  private Binding<AppConsts> appConsts;
  private Binding<CommonSettings> settings;
  private Binding<SyncClientRepositoryInterface> syncClientRepositoryInterface;
  private Binding<ServerClient> supertype;

  public WebApiClient$$InjectAdapter() {
    // The first key identifies the provided type, and the second is the members-injection key for
    // the same class.
    super("com.meltelio.android.common.client.WebApiClient", "members/com.meltelio.android.common.client.WebApiClient", false, WebApiClient.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", WebApiClient.class, getClass().getClassLoader());
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", WebApiClient.class, getClass().getClassLoader());
    appConsts = (Binding<AppConsts>) linker.requestBinding("com.meltelio.android.common.AppConsts", WebApiClient.class, getClass().getClassLoader());
    settings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", WebApiClient.class, getClass().getClassLoader());
    syncClientRepositoryInterface = (Binding<SyncClientRepositoryInterface>) linker.requestBinding("com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface", WebApiClient.class, getClass().getClassLoader());
    // Requested under the members/ key, so it stands for injection into what ServerClient declares
    // rather than for a provider of a ServerClient.
    supertype = (Binding<ServerClient>) linker.requestBinding("members/com.meltelio.android.common.client.ServerClient", WebApiClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(eventer);
    getBindings.add(appConsts);
    getBindings.add(settings);
    getBindings.add(syncClientRepositoryInterface);
    injectMembersBindings.add(supertype);
  }

  @Override
  public WebApiClient get() {
    WebApiClient result = new WebApiClient(context.get(), eventer.get(), appConsts.get(), settings.get(), syncClientRepositoryInterface.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WebApiClient object) {
    // Only the ServerClient part is injected; this adapter sets no WebApiClient fields of its own.
    supertype.injectMembers(object);
  }

}
