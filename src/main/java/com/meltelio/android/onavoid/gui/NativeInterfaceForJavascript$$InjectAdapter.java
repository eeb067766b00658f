/*
 * Dagger binding that fills the @Inject Eventer field of NativeInterfaceForJavascript. attach
 * looks up the Eventer binding by its class-name key, getDependencies reports it as a members
 * dependency, and injectMembers copies its current instance into the field. attach must therefore
 * run before injectMembers.
 */
package com.meltelio.android.onavoid.gui;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NativeInterfaceForJavascript$$InjectAdapter extends Binding<NativeInterfaceForJavascript>
    implements MembersInjector<NativeInterfaceForJavascript> {
  private Binding<Eventer> eventer;

  public NativeInterfaceForJavascript$$InjectAdapter() {
    // Only a members key is passed, with no provide key, so this binding fills fields on an object
    // that already exists rather than creating one.
    super(null, "members/com.meltelio.android.onavoid.gui.NativeInterfaceForJavascript", false, NativeInterfaceForJavascript.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", NativeInterfaceForJavascript.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventer);
  }

  @Override
  public void injectMembers(NativeInterfaceForJavascript object) {
    object.eventer = eventer.get();
  }

}
