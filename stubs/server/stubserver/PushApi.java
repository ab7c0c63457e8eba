package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push server (not served): a queue of notifications on the exam server's
 * stand-in. push/send queues one (title, message, uri); push/poll, the app's long poll, waits up
 * to five seconds for queued notifications and hands them all over.
 */
final class PushApi {

	private final BlockingQueue<Json> queue = new LinkedBlockingQueue<>();
	private final AtomicInteger lastId = new AtomicInteger();

	void register(Map<String, ExamServer.Route> routes) {
		routes.put("/push/send", this::send);
		routes.put("/push/poll", this::poll);
	}

	private Json send(Map<String, String> p) {
		String id = String.valueOf(lastId.incrementAndGet());
		queue.add(Json.obj("id", id, "title", p.getOrDefault("title", ""),
				"message", p.getOrDefault("message", ""), "uri", p.getOrDefault("uri", "")));
		return Json.ok("id", id);
	}

	private Json poll(Map<String, String> p) throws InterruptedException {
		List<Json> notifications = new ArrayList<>();
		Json first = queue.poll(5, TimeUnit.SECONDS);
		if (first != null) {
			notifications.add(first);
			queue.drainTo(notifications);
		}
		return Json.ok("notifications", notifications);
	}
}
