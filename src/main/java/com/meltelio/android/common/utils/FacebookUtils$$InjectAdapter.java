/*
 * Dagger binding that builds FacebookUtils through its constructor. It resolves an
 * android.content.Context binding while linking and passes its value to each new instance.
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FacebookUtils$$InjectAdapter extends Binding<FacebookUtils> implements Provider<FacebookUtils> {
  private Binding<Context> context;

  public FacebookUtils$$InjectAdapter() {
    super("com.meltelio.android.common.utils.FacebookUtils", "members/com.meltelio.android.common.utils.FacebookUtils", false, FacebookUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get, because get reads the Context binding obtained here.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FacebookUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declaring Context as a dependency lets Dagger link it before this binding is used.
    getBindings.add(context);
  }

  @Override
  public FacebookUtils get() {
    // Each call creates a new FacebookUtils, because the binding is registered as non-singleton.
    FacebookUtils result = new FacebookUtils(context.get());
    return result;
  }
}
