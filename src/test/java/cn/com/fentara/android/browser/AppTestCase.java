package cn.com.fentara.android.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.BindException;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, started once on its port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// server is static and shared by every test class in the JVM, so it starts only once.
		if (server == null) {
			try {
				server = StandInServer.start(StandInServer.PORT);
			} catch (BindException e) {
				throw new IllegalStateException("port " + StandInServer.PORT + " is taken: stop the other stand-in server", e);
			}
		}
	}

	/** the step with the stand-in server down, as with no network; the server starts again after it */
	public static void offline(ThrowingRunnable step) throws Throwable {
		server.stop();
		try {
			step.run();
		} finally {
			// The restart runs even if the step fails, so later tests find a running server, and
			// the field holds the new instance.
			server = StandInServer.start(StandInServer.PORT);
		}
	}

	/** idles the main looper until the condition holds, letting worker threads run; fails after ten seconds */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the tasks posted to the main thread, and the sleep below gives worker
			// threads time between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is always tested once before the deadline is checked.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** the next activity the given one started, created, started and resumed */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		// An array holds the intent because a lambda cannot assign a local. getNextStartedActivity
		// consumes the intent it returns.
		waitFor("an activity started by " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		// The intent needs an explicit component; the class is loaded by that name.
		Class<T> cls = (Class<T>) Class.forName(next[0].getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, next[0]);
		// setup takes the activity through create, start and resume and makes it visible.
		return controller.setup().get();
	}
}
