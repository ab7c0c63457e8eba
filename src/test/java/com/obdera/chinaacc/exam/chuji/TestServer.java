package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.ExamServer;

/** The stand-in exam server, started once per test run on the server_url port. */
public final class TestServer {

	private static ExamServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = ExamServer.start(ExamServer.PORT);
		}
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out waiting", condition.getAsBoolean());
	}
}
