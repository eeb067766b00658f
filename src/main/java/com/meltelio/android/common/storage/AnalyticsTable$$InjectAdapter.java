package com.meltelio.android.common.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.meltelio.android.common.DatabaseWrapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of type
 * {@link com.meltelio.android.common.storage.AnalyticsTable}
 */
public final class AnalyticsTable$$InjectAdapter extends Binding<AnalyticsTable> implements MembersInjector<AnalyticsTable>, Provider<AnalyticsTable> {
    private Binding<Context> context;
    private Binding<DatabaseWrapper> databaseWrapper;
    private Binding<Gson> gson;
    private Binding<EventBaseTable> supertype;

    public AnalyticsTable$$InjectAdapter() {
        super("com.meltelio.android.common.storage.AnalyticsTable", "members/com.meltelio.android.common.storage.AnalyticsTable", false, AnalyticsTable.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", AnalyticsTable.class, getClass().getClassLoader());
        databaseWrapper = (Binding<DatabaseWrapper>) linker.requestBinding("com.meltelio.android.common.DatabaseWrapper", AnalyticsTable.class, getClass().getClassLoader());
        gson = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", AnalyticsTable.class, getClass().getClassLoader());
        supertype = (Binding<EventBaseTable>) linker.requestBinding("members/com.meltelio.android.common.storage.EventBaseTable", AnalyticsTable.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(databaseWrapper);
        getBindings.add(gson);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of {@code AnalyticsTable}.
     */
    @Override
    public AnalyticsTable get() {
        AnalyticsTable result = new AnalyticsTable(context.get(), databaseWrapper.get(), gson.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively injecting all of its superclasses and interfaces.
     */
    @Override
    public void injectMembers(AnalyticsTable object) {
        supertype.injectMembers(object);
    }
}
