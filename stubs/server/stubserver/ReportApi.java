package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's ability report, computed from a user's stored answers and graded papers
 * in a course: paper scores, mastery per chapter, a predicted score and the points answered
 * worst. Requests carry uid, courseid, time and pkey, the MD5 of the app key and time.
 */
final class ReportApi {

	static final String APP_KEY = "chuji-exam";
	/** Fewer answers than this give no prediction. */
	static final int PREDICT_MIN = 5;
	static final int RECOMMEND_SIZE = 3;

	private final Bank bank;
	private final Store store;

	ReportApi(Bank bank, Store store) {
		this.bank = bank;
		this.store = store;
	}

	interface Report {
		Json handle(String uid, Bank.Course course, List<Store.Answer> answers);
	}

	void register(Map<String, ExamServer.Route> routes) {
		routes.put("/report/scores", p -> signed(p, this::scores));
		routes.put("/report/ability", p -> signed(p, this::ability));
		routes.put("/report/prediction", p -> signed(p, this::prediction));
		routes.put("/report/recommend", p -> signed(p, this::recommend));
	}

	private Json signed(Map<String, String> p, Report report) throws Exception {
		String time = p.getOrDefault("time", "");
		byte[] md5 = MessageDigest.getInstance("MD5").digest((APP_KEY + time).getBytes(StandardCharsets.UTF_8));
		if (time.isEmpty() || !String.format("%032x", new BigInteger(1, md5)).equals(p.get("pkey"))) {
			return Json.fail("签名错误");
		}
		String uid = p.getOrDefault("uid", "");
		Bank.Course course = bank.courses.get(p.getOrDefault("courseid", ""));
		if (uid.isEmpty() || course == null) {
			return Json.fail(uid.isEmpty() ? "请先登录" : "没有该课程");
		}
		List<Store.Answer> answers = new ArrayList<>();
		for (Store.Answer a : store.answersOf(uid).values()) {
			if (bank.courseOf(bank.questions.get(a.questionId)).equals(course.id)) {
				answers.add(a);
			}
		}
		return report.handle(uid, course, answers);
	}

	private Json scores(String uid, Bank.Course course, List<Store.Answer> answers) {
		List<Json> list = new ArrayList<>();
		for (Store.Score s : store.scores.getOrDefault(uid, Collections.emptyList())) {
			Bank.Paper paper = bank.papers.get(s.paperId);
			String courseId = paper != null ? paper.courseId
					: s.results.isEmpty() ? "" : bank.courseOf(bank.questions.get(s.results.get(0).questionId));
			if (courseId.equals(course.id)) {
				list.add(Json.obj("papername", s.name, "score", ExamApi.format(s.score)));
			}
		}
		return Json.ok("scores", list);
	}

	/** Per chapter: its questions, those answered and the mastery, the share answered right. */
	private Json ability(String uid, Bank.Course course, List<Store.Answer> answers) {
		List<Json> chapters = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		int right = 0;
		for (Bank.Chapter ch : course.chapters) {
			int total = 0, done = 0, good = 0;
			for (Bank.Point pt : ch.points) {
				for (Bank.Question q : pt.questions) {
					total += Bank.answerable(q) ? 1 : 0;
					for (Store.Answer a : answers) {
						if (a.questionId.equals(q.id)) {
							ids.add(q.id);
							done++;
							good += a.right ? 1 : 0;
						}
					}
				}
			}
			right += good;
			chapters.add(Json.obj("chapterid", ch.id, "name", ch.name, "total", total, "done", done,
					"mastery", total == 0 ? 0 : good * 100 / total));
		}
		return Json.ok("chapters", chapters, "questions", ids, "right", right);
	}

	/** The share answered right of a 100-point exam, once enough questions are answered. */
	private Json prediction(String uid, Bank.Course course, List<Store.Answer> answers) {
		int right = 0;
		for (Store.Answer a : answers) {
			right += a.right ? 1 : 0;
		}
		return Json.ok("answered", answers.size(), "score",
				answers.size() < PREDICT_MIN ? "" : String.valueOf(Math.round(100.0 * right / answers.size())));
	}

	/** The points with wrong answers, the lowest share answered right first. */
	private Json recommend(String uid, Bank.Course course, List<Store.Answer> answers) {
		Map<Bank.Point, int[]> counts = new LinkedHashMap<>();
		for (Store.Answer a : answers) {
			int[] c = counts.computeIfAbsent(bank.points.get(bank.questions.get(a.questionId).pointId), k -> new int[2]);
			c[0] += a.right ? 1 : 0;
			c[1]++;
		}
		List<Map.Entry<Bank.Point, int[]>> worst = new ArrayList<>();
		for (Map.Entry<Bank.Point, int[]> e : counts.entrySet()) {
			if (e.getValue()[0] < e.getValue()[1]) {
				worst.add(e);
			}
		}
		worst.sort(Comparator.comparingDouble(e -> (double) e.getValue()[0] / e.getValue()[1]));
		List<Json> points = new ArrayList<>();
		for (Map.Entry<Bank.Point, int[]> e : worst.subList(0, Math.min(RECOMMEND_SIZE, worst.size()))) {
			points.add(Json.obj("pointid", e.getKey().id, "name", e.getKey().name,
					"rate", e.getValue()[0] * 100 / e.getValue()[1]));
		}
		return Json.ok("points", points);
	}
}
