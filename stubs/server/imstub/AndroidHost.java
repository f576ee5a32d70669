/*
 * Stand-in for the parts of the Android system that Robolectric leaves to its caller: it runs the
 * main looper in step with time, starts the services and activities the app asks for, and holds the
 * one stub server (StubServer) that the app's im.host points at. Tests and the start (AppStart) use it.
 */
package imstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class AndroidHost {
	private static StubServer sServer;
	private static final Map<ComponentName, ServiceController<? extends Service>> sServices = new HashMap<>();

	private AndroidHost() {
	}

	/** The stub server of this JVM, started at the first call; im.host points the app at it. */
	public static synchronized StubServer server() {
		if (sServer == null) {
			try {
				sServer = StubServer.start(0, 0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("im.host", sServer.host());
		}
		return sServer;
	}

	/**
	 * Runs the main looper and the started services until the condition holds; fails after timeoutMs.
	 * Each step lets 50 ms of the app's clock pass while its threads get 20 ms of real time.
	 */
	public static void until(BooleanSupplier condition, long timeoutMs) {
		for (long ms = 0; ms <= timeoutMs; ms += STEP_MS) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("condition not reached in " + timeoutMs + " ms");
	}

	/** Lets the app run for ms milliseconds of its clock. */
	public static void run(long ms) {
		for (long done = 0; done < ms; done += STEP_MS) {
			step();
		}
	}

	private static final long STEP_MS = 50;

	private static void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			deliver(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private static void deliver(Intent intent) {
		ComponentName name = intent.getComponent();
		ServiceController<? extends Service> controller = sServices.get(name);
		try {
			if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();// a service that stopped itself is ended; the next start makes a new one
				controller = null;
			}
			if (controller == null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
				controller = Robolectric.buildService(cls, intent).create();
				sServices.put(name, controller);
			}
			// Every start here gets flags 0 and startId 1. Android gives each start of a running
			// service the next, increasing startId.
			controller.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the app to start an activity of this class, then starts it the way the system does. */
	public static <T extends Activity> T next(Class<T> cls, long timeoutMs) {
		Intent[] found = new Intent[1];
		until(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Started activities of other classes are taken off the queue and never created,
			// whereas the system would start each of them.
			while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			found[0] = intent;
			return intent != null;
		}, timeoutMs);
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}
}
