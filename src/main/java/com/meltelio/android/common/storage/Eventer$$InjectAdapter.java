/*
 * Lets the Dagger 1 object graph build Eventer. attach resolves a binding for each constructor
 * argument and for BaseEventer's members, and getDependencies reports them to the graph. get calls
 * the Eventer constructor with their values, then injects the inherited fields. attach must run
 * before get, because the binding fields are null until then.
 */
package com.meltelio.android.common.storage;

import com.google.gson.Gson;
import com.meltelio.android.common.utils.EventsFilter;
import com.meltelio.android.common.utils.ThreadedSerialExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Eventer$$InjectAdapter extends Binding<Eventer> implements MembersInjector<Eventer>, Provider<Eventer> {
  private Binding<AnalyticsTable> analyticsTable;
  private Binding<EventsFilter> eventsFilter;
  private Binding<Gson> gson;
  private Binding<ThreadedSerialExecutor> serialExecutor;
  private Binding<CommonSettings> commonSettings;
  private Binding<BaseEventer> supertype;

  public Eventer$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag, and
    // Eventer.class as the type that requires the binding.
    super("com.meltelio.android.common.storage.Eventer", "members/com.meltelio.android.common.storage.Eventer", true, Eventer.class);
  }

  @Override
  public void attach(Linker linker) {
    analyticsTable = (Binding<AnalyticsTable>) linker.requestBinding("com.meltelio.android.common.storage.AnalyticsTable", Eventer.class, getClass().getClassLoader());
    eventsFilter = (Binding<EventsFilter>) linker.requestBinding("com.meltelio.android.common.utils.EventsFilter", Eventer.class, getClass().getClassLoader());
    gson = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", Eventer.class, getClass().getClassLoader());
    serialExecutor = (Binding<ThreadedSerialExecutor>) linker.requestBinding("com.meltelio.android.common.utils.ThreadedSerialExecutor", Eventer.class, getClass().getClassLoader());
    commonSettings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", Eventer.class, getClass().getClassLoader());
    // The supertype is requested under its members key only, with mustHaveInjections false and
    // library true, so BaseEventer need not have injectable fields.
    supertype = (Binding<BaseEventer>) linker.requestBinding("members/com.meltelio.android.common.storage.BaseEventer", Eventer.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(analyticsTable);
    getBindings.add(eventsFilter);
    getBindings.add(gson);
    getBindings.add(serialExecutor);
    getBindings.add(commonSettings);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Eventer get() {
    // Argument order must match the Eventer constructor: table, filter, Gson, executor, settings.
    Eventer result = new Eventer(analyticsTable.get(), eventsFilter.get(), gson.get(), serialExecutor.get(), commonSettings.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Eventer object) {
    supertype.injectMembers(object);
  }
}
