/*
 * Creates SoftErrorReporter for the Dagger graph from a single EagerEventer binding. attach must
 * run before get, because get reads the binding field that attach sets. getDependencies lists that
 * binding so the linker resolves it first.
 */
package com.meltelio.android.common.client;

import com.meltelio.android.common.storage.EagerEventer;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SoftErrorReporter$$InjectAdapter extends Binding<SoftErrorReporter> implements Provider<SoftErrorReporter> {
  private Binding<EagerEventer> eagerEventer;

  public SoftErrorReporter$$InjectAdapter() {
    super("com.meltelio.android.common.client.SoftErrorReporter", "members/com.meltelio.android.common.client.SoftErrorReporter", false, SoftErrorReporter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", SoftErrorReporter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(eagerEventer);
  }

  @Override
  public SoftErrorReporter get() {
    // Each get call constructs a new reporter around the eventer that the binding supplies.
    SoftErrorReporter result = new SoftErrorReporter(eagerEventer.get());
    return result;
  }
}
