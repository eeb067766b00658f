/*
 * Connects the introduction activity to a Dagger 1 object graph. attach asks the linker for
 * bindings of the event bus, the system repository, the introduction adapter and the members
 * binding of ExtendBaseActivity. getDependencies reports all four as member-injection
 * dependencies. injectMembers then fills the activity's package-visible fields from those bindings
 * and hands the object on to the superclass binding, and get builds a fresh activity and injects
 * it the same way.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.onavoid.gui.adapter.IntroductionScreenAdapter;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class IntroductionScreenActivity$$InjectAdapter extends Binding<IntroductionScreenActivity>
        implements MembersInjector<IntroductionScreenActivity>, Provider<IntroductionScreenActivity> {
    private Binding<Bus> bus;
    private Binding<SystemRepository> systemRepository;
    private Binding<IntroductionScreenAdapter> adapter;
    private Binding<ExtendBaseActivity> supertype;

    public IntroductionScreenActivity$$InjectAdapter() {
        // The first key names the provided type and the second the members-injection key. false
        // marks the binding as not a singleton.
        super("com.meltelio.android.onavoid.gui.activity.IntroductionScreenActivity", "members/com.meltelio.android.onavoid.gui.activity.IntroductionScreenActivity", false, IntroductionScreenActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", IntroductionScreenActivity.class, getClass().getClassLoader());
        systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", IntroductionScreenActivity.class, getClass().getClassLoader());
        adapter = (Binding<IntroductionScreenAdapter>) linker.requestBinding("com.meltelio.android.onavoid.gui.adapter.IntroductionScreenAdapter", IntroductionScreenActivity.class, getClass().getClassLoader());
        // The "members/" key links only the field injection of ExtendBaseActivity, not its
        // construction, so the superclass's fields are filled on this same object.
        supertype = (Binding<ExtendBaseActivity>) linker.requestBinding("members/com.meltelio.android.onavoid.gui.activity.ExtendBaseActivity", IntroductionScreenActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(bus);
        injectMembersBindings.add(systemRepository);
        injectMembersBindings.add(adapter);
        injectMembersBindings.add(supertype);
    }

    @Override
    public IntroductionScreenActivity get() {
        IntroductionScreenActivity result = new IntroductionScreenActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(IntroductionScreenActivity object) {
        // attach must have run first, or these bindings are still null. The subclass fields are
        // set before the superclass injection runs.
        object.bus = bus.get();
        object.systemRepository = systemRepository.get();
        object.adapter = adapter.get();
        supertype.injectMembers(object);
    }

}
