/*
 * Relays session and power events to listeners. Platform subclasses are obtained by passing the
 * Windows and Mac constructors to NativePluginLoader. Each public event method is annotated to
 * survive shrinking; it prints a tagged line to standard output and then calls the matching method
 * on every registered listener. Listeners sit in a WeakReferenceList, so the list itself does not
 * keep them reachable. NativeEventAdapter supplies empty bodies for all ten callbacks.
 */
package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.macos.NativeMacEventUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinEventUtils;

import java.util.function.Supplier;

import dortanix.proguard.KeepMethod;

import utils.progtools.collections.WeakReferenceList;

public abstract class NativeEventUtils implements NativePlugin {

	/**
	 * Registration does not keep a listener alive, so callers must hold their own reference for as
	 * long as it should receive events.
	 */
	private final WeakReferenceList<NativeEventListener> eventListeners = new WeakReferenceList<NativeEventListener>();

	/**
	 * Holds the manual test's listener strongly so it stays registered while the test runs.
	 */
	private static NativeEventListener testListener;

	public static NativeEventUtils getInstance() {
		return NativePluginLoader.getInstance(NativeEventUtils.class,
				new Supplier[]{NativeWinEventUtils::new, NativeMacEventUtils::new});
	}

	/**
	 * Manual test that registers a listener printing the name of each event it receives.
	 */
	public static void main(String argz[]) throws InterruptedException {
		NativeEventUtils.getInstance().addEventListener(testListener = new NativeEventListener(){

			@Override
			public void sessionDeactivated() {
				System.out.println("sessionDeactivated");
			}

			@Override
			public void sessionActivated() {
				System.out.println("sessionActivated");
			}

			@Override
			public void powerOrLogoff() {
				System.out.println("powerOrLogoff");
			}

			@Override
			public void willSleep() {
				System.out.println("willSleep");
			}

			@Override
			public void didWake() {
				System.out.println("didWake");
			}

			@Override
			public void sessionDeactivatedGlobal() {
				System.out.println("sessionDeactivatedGlobal");
			}

			@Override
			public void sessionActivatedGlobal() {
				System.out.println("sessionActivatedGlobal");
			}

			@Override
			public void powerOrLogoffGlobal() {
				System.out.println("powerOrLogoffGlobal");
			}

			@Override
			public void willSleepGlobal() {
				System.out.println("willSleepGlobal");
			}

			@Override
			public void didWakeGlobal() {
				System.out.println("didWakeGlobal");
			}

		});
		// 6,000,000 ms is 100 minutes, during which events can be triggered by hand; they reach
		// the listener on whichever thread calls the dispatch methods.
		Thread.sleep(6000000);
	}

	/**
	 * Does nothing in this class; subclasses may override it.
	 */
	@KeepMethod
	protected void setNativeEventListener() {

	}

	public void addEventListener(NativeEventListener listener) {
		this.eventListeners.add(listener);
	}

	/**
	 * The ten dispatch methods share one pattern, and each Global variant adds (global) to its
	 * printed tag.
	 */
	@KeepMethod
	public void sessionDeactivated() {
		System.out.println("[NativeEventUtil] Session deactivated");
		// If a listener throws, the exception leaves this loop and the listeners after it miss the
		// event.
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).sessionDeactivated();
		}
	}

	@KeepMethod
	public void sessionActivated() {
		System.out.println("[NativeEventUtil] Session activated");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).sessionActivated();
		}
	}

	@KeepMethod
	public void powerOrLogoff() {
		System.out.println("[NativeEventUtil] Session power or logoff");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).powerOrLogoff();
		}
	}

	@KeepMethod
	public void willSleep() {
		System.out.println("[NativeEventUtil] Session sleep");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).willSleep();
		}
	}

	@KeepMethod
	public void didWake() {
		System.out.println("[NativeEventUtil] Session wake");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).didWake();
		}
	}

	@KeepMethod
	public void sessionDeactivatedGlobal() {
		System.out.println("[NativeEventUtil] Session deactivated (global)");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).sessionDeactivatedGlobal();
		}
	}

	@KeepMethod
	public void sessionActivatedGlobal() {
		System.out.println("[NativeEventUtil] Session activated (global)");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).sessionActivatedGlobal();
		}
	}

	@KeepMethod
	public void powerOrLogoffGlobal() {
		System.out.println("[NativeEventUtil] Session power or logoff (global)");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).powerOrLogoffGlobal();
		}
	}

	@KeepMethod
	public void willSleepGlobal() {
		System.out.println("[NativeEventUtil] Session sleep (global)");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).willSleepGlobal();
		}
	}

	@KeepMethod
	public void didWakeGlobal() {
		System.out.println("[NativeEventUtil] Session wake (global)");
		for (int i = 0; i < eventListeners.size(); i++) {
			eventListeners.get(i).didWakeGlobal();
		}
	}

	/**
	 * Implementers must provide all ten callbacks; extending NativeEventAdapter lets them override
	 * only some.
	 */
	public static interface NativeEventListener {

		public void sessionDeactivated();

		public void sessionActivated();

		public void powerOrLogoff();

		public void willSleep();

		public void didWake();

		public void sessionDeactivatedGlobal();

		public void sessionActivatedGlobal();

		public void powerOrLogoffGlobal();

		public void willSleepGlobal();

		public void didWakeGlobal();

	}

	/**
	 * Every method is empty, so a subclass overrides just the events it needs.
	 */
	public static class NativeEventAdapter implements NativeEventListener {

		@Override
		public void sessionDeactivated() {

		}

		@Override
		public void sessionActivated() {

		}

		@Override
		public void powerOrLogoff() {

		}

		@Override
		public void willSleep() {

		}

		@Override
		public void didWake() {

		}

		@Override
		public void sessionDeactivatedGlobal() {

		}

		@Override
		public void sessionActivatedGlobal() {

		}

		@Override
		public void powerOrLogoffGlobal() {

		}

		@Override
		public void willSleepGlobal() {

		}

		@Override
		public void didWakeGlobal() {

		}
	}

}
