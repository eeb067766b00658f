/*
 * Fills the injected fields of an already-built YouHaveSavingsNotification through Dagger's
 * linker. The linker must call attach first, which looks up the bindings by their string keys.
 * getDependencies then reports them, and injectMembers copies instances into the object. Calling
 * injectMembers before attach would hit null bindings.
 */
package com.meltelio.android.onavoid.gui.notification.youHaveSavings;

import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.onavoid.gui.notification.MeltelioNotification;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a class that participates in members injection.
 */
public final class YouHaveSavingsNotification$$InjectAdapter
		extends Binding<YouHaveSavingsNotification>
		implements MembersInjector<YouHaveSavingsNotification> {
	private Binding<YouHaveSavingsNotificationDecisionMaker> decisionMaker;
	private Binding<Eventer> eventer;
	private Binding<MeltelioNotification> supertype;

	public YouHaveSavingsNotification$$InjectAdapter() {
		// The null provide key means this binding cannot construct the notification; it only
		// injects members into an instance that already exists, and false marks it as not a
		// singleton.
		super(null, "members/com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotification", false, YouHaveSavingsNotification.class);
	}
	
	@Override
	public void attach(Linker linker) {
		decisionMaker = (Binding<YouHaveSavingsNotificationDecisionMaker>) linker.requestBinding("com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotificationDecisionMaker", YouHaveSavingsNotification.class, getClass().getClassLoader());
		eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", YouHaveSavingsNotification.class, getClass().getClassLoader());
		// Requests MeltelioNotification's members binding so the superclass's own injected fields get
		// filled too.
		supertype = (Binding<MeltelioNotification>) linker.requestBinding("members/com.meltelio.android.onavoid.gui.notification.MeltelioNotification", YouHaveSavingsNotification.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All three go into the members set and none into the get set, since none of them is a
		// constructor argument.
		injectMembersBindings.add(decisionMaker);
		injectMembersBindings.add(eventer);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(YouHaveSavingsNotification object) {
		object.decisionMaker = decisionMaker.get();
		object.eventer = eventer.get();
		// The class's own fields are set first, then the superclass binding fills the inherited
		// ones.
		supertype.injectMembers(object);
	}

}
