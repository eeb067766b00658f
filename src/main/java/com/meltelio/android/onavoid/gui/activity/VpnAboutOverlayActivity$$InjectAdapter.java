/*
 * Dagger binding for the about-overlay activity. attach gets the settings binding and the base
 * activity's members binding from the linker. get and injectMembers then fill the settings field
 * and run the superclass injection. attach must run before either of them, because both bindings
 * start as null.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.onavoid.storage.ExtendSettings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from dagger to the VpnAboutOverlayActivity class.
 */
public final class VpnAboutOverlayActivity$$InjectAdapter extends Binding<VpnAboutOverlayActivity>
        implements MembersInjector<VpnAboutOverlayActivity>, Provider<VpnAboutOverlayActivity> {
    private Binding<ExtendSettings> settings;
    private Binding<MeltelioBaseActivity> supertype;

    public VpnAboutOverlayActivity$$InjectAdapter() {
        // The first key provides instances and the "members/" key serves field injection. The
        // false marks the binding as not a singleton.
        super("com.meltelio.android.onavoid.gui.activity.VpnAboutOverlayActivity", "members/com.meltelio.android.onavoid.gui.activity.VpnAboutOverlayActivity", false, VpnAboutOverlayActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        settings = (Binding<ExtendSettings>) linker.requestBinding("com.meltelio.android.onavoid.storage.ExtendSettings", VpnAboutOverlayActivity.class, getClass().getClassLoader());
        // Uses the members key of the base class, so it injects that class's fields rather than
        // constructing a new instance.
        supertype = (Binding<MeltelioBaseActivity>) linker.requestBinding("members/com.meltelio.android.onavoid.gui.activity.MeltelioBaseActivity", VpnAboutOverlayActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are reported only as members-injection dependencies, because get builds the
        // activity with its no-arg constructor.
        injectMembersBindings.add(settings);
        injectMembersBindings.add(supertype);
    }

    @Override
    public VpnAboutOverlayActivity get() {
        VpnAboutOverlayActivity result = new VpnAboutOverlayActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(VpnAboutOverlayActivity object) {
        object.settings = settings.get();
        // The subclass field is set first, then the base-class injection runs on the same object.
        supertype.injectMembers(object);
    }

}
