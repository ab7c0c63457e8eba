package com.obdera.chinaacc.exam.chuji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (not one of the tests): starts the stand-in exam server, launches
 * the app from SplashActivity under Robolectric and goes the way a first-time user does (guide,
 * course list, home, random practice), saving a screenshot of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestServer.start();
		Activity screen = Robolectric.setupActivity(SplashActivity.class);
		save(screen, "1-splash");
		screen = follow(screen, "2-guide");
		((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2, false);
		save(screen, "2-guide-start");
		screen.findViewById(R.id.guide_start).performClick();
		screen = follow(screen, "3-courses");
		ListView courses = screen.findViewById(R.id.subjectsListView);
		TestServer.waitFor(() -> courses.getCount() > 0);
		save(screen, "3-courses");
		courses.performItemClick(null, 0, 0);
		screen = follow(screen, "4-home");
		screen.findViewById(R.id.ib_exercise).performClick();
		ExamActivity_New practice = (ExamActivity_New) follow(screen, "5-practice");
		TestServer.waitFor(() -> practice.started);
		save(practice, "5-practice");
	}

	/** Waits for the screen to start the next one, shows it and saves it. */
	private static Activity follow(Activity from, String name) throws Exception {
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			next = shadowOf(from).getNextStartedActivity();
		}
		Activity screen = (Activity) Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
				.setup().get();
		save(screen, name);
		return screen;
	}

	private static void save(Activity screen, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screens/" + name + ".png");
	}
}
