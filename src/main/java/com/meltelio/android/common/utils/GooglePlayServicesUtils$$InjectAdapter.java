/*
 * Dagger binding that constructs GooglePlayServicesUtils. It requests Context and Eventer bindings
 * while linking and passes their current values to the constructor on each get().
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import com.meltelio.android.common.storage.Eventer;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GooglePlayServicesUtils$$InjectAdapter extends Binding<GooglePlayServicesUtils> implements Provider<GooglePlayServicesUtils> {
  private Binding<Context> context;
  private Binding<Eventer> eventer;

  public GooglePlayServicesUtils$$InjectAdapter() {
    super("com.meltelio.android.common.utils.GooglePlayServicesUtils", "members/com.meltelio.android.common.utils.GooglePlayServicesUtils", false, GooglePlayServicesUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // Both dependencies are looked up by their fully qualified type names, with
    // GooglePlayServicesUtils recorded as the requester.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", GooglePlayServicesUtils.class, getClass().getClassLoader());
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", GooglePlayServicesUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are reported as get-dependencies; nothing is member-injected, so injectMembersBindings
    // stays untouched.
    getBindings.add(context);
    getBindings.add(eventer);
  }

  @Override
  public GooglePlayServicesUtils get() {
    // Each call creates a new instance, and Context and Eventer come from whatever scope their own
    // bindings have.
    GooglePlayServicesUtils result = new GooglePlayServicesUtils(context.get(), eventer.get());
    return result;
  }
}
