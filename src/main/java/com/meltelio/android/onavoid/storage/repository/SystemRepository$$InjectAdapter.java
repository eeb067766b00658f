/*
 * Builds SystemRepository instances for Dagger. attach asks the linker for the Context and Gson
 * bindings, and getDependencies reports both as needed. get then passes their current values to
 * the constructor, so attach must run before get.
 */
package com.meltelio.android.onavoid.storage.repository;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SystemRepository$$InjectAdapter extends Binding<SystemRepository> implements Provider<SystemRepository> {
  private Binding<Context> context;
  private Binding<Gson> gson;

  /**
   * Registers the provide key and the members key for SystemRepository, and the true argument
   * marks the binding as a singleton.
   */
  public SystemRepository$$InjectAdapter() {
    super("com.meltelio.android.onavoid.storage.repository.SystemRepository", "members/com.meltelio.android.onavoid.storage.repository.SystemRepository", true, SystemRepository.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", SystemRepository.class, getClass().getClassLoader());
    gson = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", SystemRepository.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(gson);
  }

  @Override
  public SystemRepository get() {
    SystemRepository result = new SystemRepository(context.get(), gson.get());
    return result;
  }
}
