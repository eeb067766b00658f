/*
 * Dagger adapter that builds NavigationListActivity and fills its settings and eventer fields. It
 * then hands the same object to the BaseFragmentActivity members binding so inherited fields are
 * filled too. attach must resolve the three bindings before get or injectMembers is used.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class implementing simple synchronous dependency injection through the Dagger framework.
 */
public final class NavigationListActivity$$InjectAdapter extends Binding<NavigationListActivity>
		implements MembersInjector<NavigationListActivity>,
		Provider<NavigationListActivity> {
	private Binding<ExtendSettings> settings;
	private Binding<Eventer> eventer;
	private Binding<BaseFragmentActivity> supertype;

	/**
	 * Not a singleton: each get call constructs a fresh activity.
	 */
	public NavigationListActivity$$InjectAdapter() {
		super(
				"com.meltelio.android.onavoid.gui.activity.NavigationListActivity",
				"members/com.meltelio.android.onavoid.gui.activity.NavigationListActivity",
				false, NavigationListActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		settings = (Binding<ExtendSettings>) linker.requestBinding(
				"com.meltelio.android.onavoid.storage.ExtendSettings",
				NavigationListActivity.class, getClass().getClassLoader());
		eventer = (Binding<Eventer>) linker
				.requestBinding("com.meltelio.android.common.storage.Eventer",
						NavigationListActivity.class, getClass().getClassLoader());
		supertype = (Binding<BaseFragmentActivity>) linker
				.requestBinding(
						"members/com.meltelio.android.onavoid.gui.activity.BaseFragmentActivity",
						NavigationListActivity.class,
						getClass().getClassLoader(), false, true);
	}

	/**
	 * Only members bindings are reported; the activity is created with its no-argument
	 * constructor, so there are no constructor dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(settings);
		injectMembersBindings.add(eventer);
		injectMembersBindings.add(supertype);
	}

	@Override
	public NavigationListActivity get() {
		NavigationListActivity result = new NavigationListActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * Own fields are set first, then the superclass binding runs, in the same order the bindings
	 * were requested.
	 */
	@Override
	public void injectMembers(NavigationListActivity object) {
		object.settings = settings.get();
		object.eventer = eventer.get();
		supertype.injectMembers(object);
	}

}
