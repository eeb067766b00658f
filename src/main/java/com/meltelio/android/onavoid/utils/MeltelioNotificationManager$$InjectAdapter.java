/*
 * Builds MeltelioNotificationManager instances for the Dagger object graph by resolving a Context
 * binding and passing its value to the constructor. attach must run before get, because get reads
 * the binding that attach stores.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for com.meltelio.android.onavoid.utils.MeltelioNotificationManager.
 */
public final class MeltelioNotificationManager$$InjectAdapter extends Binding<MeltelioNotificationManager>
        implements Provider<MeltelioNotificationManager> {
    private Binding<Context> context;

    public MeltelioNotificationManager$$InjectAdapter() {
        // The arguments are the key used to provide the type, the key used for members injection,
        // false for not a singleton, and the class used in error messages.
        super("com.meltelio.android.onavoid.utils.MeltelioNotificationManager",
                "members/com.meltelio.android.onavoid.utils.MeltelioNotificationManager", false,
                MeltelioNotificationManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The binding is requested by the Context type's key, and the class and class loader are
        // given to the linker for lookup and error reports.
        context = (Binding<Context>) linker.requestBinding("android.content.Context",
                MeltelioNotificationManager.class, this.getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listing the Context binding here lets the graph check that it can be satisfied before
        // get is called.
        getBindings.add(context);
    }

    @Override
    public MeltelioNotificationManager get() {
        // Because the binding is not a singleton, every call builds a new manager.
        MeltelioNotificationManager result = new MeltelioNotificationManager(context.get());
        return result;
    }
}
