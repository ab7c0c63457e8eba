package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in server's exam work: courses, chapters, practice questions, favourites, papers,
 * grading, per-user records and wrong answers, and the generated (intelligent) paper. Answers
 * come as "questionid:LETTERS:seconds" joined by ";".
 */
final class ExamApi {

	static final String VERSION = "1.0";
	private static final int PRACTICE_SIZE = 5;
	private static final int INTELLIGENT_SIZE = 8;

	private final Bank bank;
	private final Store store;
	private final AtomicInteger lastScoreId = new AtomicInteger(5000);
	/** The device reports apps sent, with their app keys. */
	private final List<String> deviceInfos = Collections.synchronizedList(new ArrayList<>());

	ExamApi(Bank bank, Store store) {
		this.bank = bank;
		this.store = store;
	}

	void register(Map<String, ExamServer.Route> routes) {
		routes.put("/version", p -> Json.ok("version", VERSION));
		routes.put("/userinfo", p -> {
			if (p.getOrDefault("info", "").isEmpty()) {
				return Json.fail("没有设备信息");
			}
			deviceInfos.add(p.get("appkey") + " " + p.get("info"));
			return Json.ok("count", deviceInfos.size());
		});
		routes.put("/courses", p -> {
			List<Json> list = new ArrayList<>();
			for (Bank.Course c : bank.courses.values()) {
				list.add(Json.obj("courseid", c.id, "coursename", c.name));
			}
			return Json.ok("courses", list);
		});
		routes.put("/chapters", this::chapters);
		routes.put("/questions/random", this::randomQuestions);
		routes.put("/questions/point", p -> questions(pointQuestions(p.get("pointid"))));
		routes.put("/favorite/add", p -> favourite(p, true));
		routes.put("/favorite/remove", p -> favourite(p, false));
		routes.put("/practice/save", this::savePractice);
		routes.put("/papers", this::papers);
		routes.put("/paper", this::paper);
		routes.put("/paper/submit", this::submit);
		routes.put("/records", this::records);
		routes.put("/result", p -> {
			Store.Score s = store.scoreById.get(p.getOrDefault("paperscoreid", ""));
			return s == null ? Json.fail("没有该成绩") : graded(s);
		});
		routes.put("/practice/records", p -> pointsOf(p.get("uid"), a -> a.practice));
		routes.put("/practice/point", p -> answered(p, a -> a.practice));
		routes.put("/wrong", p -> pointsOf(p.get("uid"), a -> !a.right));
		routes.put("/wrong/point", p -> answered(p, a -> !a.right));
		routes.put("/intelligent", this::intelligent);
	}

	private Json chapters(Map<String, String> p) {
		Bank.Course course = bank.courses.get(p.getOrDefault("courseid", ""));
		if (course == null) {
			return Json.fail("没有该课程");
		}
		List<Json> chapters = new ArrayList<>();
		for (Bank.Chapter ch : course.chapters) {
			List<Json> points = new ArrayList<>();
			for (Bank.Point pt : ch.points) {
				Set<Integer> types = new LinkedHashSet<>();
				int total = 0;
				for (Bank.Question q : pt.questions) {
					if (Bank.answerable(q)) {
						types.add(q.type);
						total++;
					}
				}
				points.add(Json.obj("pointid", pt.id, "name", pt.name, "total", total, "types", new ArrayList<>(types)));
			}
			chapters.add(Json.obj("chapterid", ch.id, "name", ch.name, "points", points));
		}
		return Json.ok("chapters", chapters);
	}

	private List<Bank.Question> pointQuestions(String pointId) {
		Bank.Point point = bank.points.get(pointId == null ? "" : pointId);
		List<Bank.Question> list = new ArrayList<>();
		if (point != null) {
			for (Bank.Question q : point.questions) {
				if (Bank.answerable(q)) {
					list.add(q);
				}
			}
		}
		return list;
	}

	private Json randomQuestions(Map<String, String> p) {
		List<Bank.Question> pool = new ArrayList<>();
		for (Bank.Question q : bank.questions.values()) {
			if (Bank.answerable(q) && bank.courseOf(q).equals(p.get("courseid"))) {
				pool.add(q);
			}
		}
		Collections.shuffle(pool);
		return questions(pool.subList(0, Math.min(PRACTICE_SIZE, pool.size())));
	}

	/** The questions, one page each, the material questions they hang under, and more fields. */
	private Json questions(List<Bank.Question> list, Object... more) {
		List<Json> questions = new ArrayList<>();
		Map<String, Json> parents = new LinkedHashMap<>();
		for (Bank.Question q : list) {
			questions.add(q.toJson(store.averageTime(q.id)));
			Bank.Question parent = bank.questions.get(q.parentId);
			if (parent != null) {
				parents.put(parent.id, parent.toJson(0));
			}
		}
		List<Object> fields = new ArrayList<>(List.of("questions", questions, "parents", new ArrayList<>(parents.values())));
		fields.addAll(List.of(more));
		return Json.ok(fields.toArray());
	}

	private Json favourite(Map<String, String> p, boolean add) {
		String uid = p.getOrDefault("uid", "");
		Bank.Question q = bank.questions.get(p.getOrDefault("questionid", ""));
		if (uid.isEmpty() || q == null) {
			return Json.fail("收藏失败");
		}
		Set<String> set = store.favourites.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
		if (add) {
			set.add(q.id);
		} else {
			set.remove(q.id);
		}
		return Json.ok("count", set.size());
	}

	/** Parses answers and judges each against the bank. */
	private List<Store.Answer> judge(String answers, boolean practice) {
		List<Store.Answer> list = new ArrayList<>();
		for (String item : answers == null || answers.isEmpty() ? new String[0] : answers.split(";")) {
			String[] f = item.split(":", -1);
			Bank.Question q = bank.questions.get(f[0]);
			if (q == null || f.length < 2 || f[1].isEmpty()) {
				continue;
			}
			Store.Answer a = new Store.Answer();
			a.questionId = q.id;
			a.letters = f[1];
			a.right = sorted(f[1]).equals(sorted(q.answer));
			a.practice = practice;
			a.seconds = f.length > 2 && !f[2].isEmpty() ? Long.parseLong(f[2]) : 0;
			list.add(a);
		}
		return list;
	}

	private static String sorted(String letters) {
		char[] c = letters.toCharArray();
		java.util.Arrays.sort(c);
		return new String(c);
	}

	private Json savePractice(Map<String, String> p) {
		String uid = p.getOrDefault("uid", "");
		if (uid.isEmpty()) {
			return Json.fail("请先登录");
		}
		int right = 0;
		List<Store.Answer> answers = judge(p.get("answers"), true);
		for (Store.Answer a : answers) {
			store.record(uid, a);
			right += a.right ? 1 : 0;
		}
		return Json.ok("saved", answers.size(), "right", right);
	}

	private Json papers(Map<String, String> p) {
		List<Json> list = new ArrayList<>();
		for (Bank.Paper paper : bank.papers.values()) {
			if (paper.courseId.equals(p.get("courseid")) && paper.flagCenter.equals(p.get("flagcenter"))) {
				list.add(paper.toJson());
			}
		}
		return Json.ok("papers", list);
	}

	private Json paper(Map<String, String> p) {
		Bank.Paper paper = bank.papers.get(p.getOrDefault("paperid", ""));
		if (paper == null) {
			return Json.fail("没有该试卷");
		}
		List<Json> passages = new ArrayList<>();
		for (String[] t : paper.passages) {
			passages.add(Json.obj("textureid", t[0], "title", t[1], "content", t[2]));
		}
		List<Bank.Question> list = new ArrayList<>();
		for (Bank.Question q : paper.questions) {
			if (Bank.answerable(q)) {
				list.add(q);
			}
		}
		return questions(list, "paper", paper.toJson(), "passages", passages);
	}

	private static int typeScore(int type) {
		return type == 3 ? 1 : 2;
	}

	static String typeName(int type) {
		switch (type) {
		case 1: return "单选题";
		case 2: return "多选题";
		case 3: return "判断题";
		default: return "不定项选择题";
		}
	}

	/** Grades the given answers of a paper (or of the user's generated paper, paper id "0"). */
	private Json submit(Map<String, String> p) {
		String uid = p.getOrDefault("uid", "");
		String paperId = p.getOrDefault("paperid", "");
		List<Bank.Question> paperQuestions = new ArrayList<>();
		String name;
		if ("0".equals(paperId)) {
			List<String> ids = store.generated.get(uid + "/" + p.get("courseid"));
			if (ids == null) {
				return Json.fail("没有智能组卷");
			}
			for (String id : ids) {
				paperQuestions.add(bank.questions.get(id));
			}
			name = "智能组卷";
		} else {
			Bank.Paper paper = bank.papers.get(paperId);
			if (paper == null) {
				return Json.fail("没有该试卷");
			}
			paperQuestions.addAll(paper.questions);
			name = paper.name;
		}
		if (uid.isEmpty()) {
			return Json.fail("请先登录");
		}
		Map<String, Store.Answer> given = new HashMap<>();
		for (Store.Answer a : judge(p.get("answers"), false)) {
			given.put(a.questionId, a);
		}
		Store.Score s = new Store.Score();
		s.id = String.valueOf(lastScoreId.incrementAndGet());
		s.userId = uid;
		s.paperId = paperId;
		s.name = name;
		long seconds = Long.parseLong(p.getOrDefault("time", "0"));
		s.time = seconds / 60 + "分" + seconds % 60 + "秒";
		Map<Integer, double[]> types = new LinkedHashMap<>();
		for (Bank.Question q : paperQuestions) {
			if (!Bank.answerable(q)) {
				continue;
			}
			double[] t = types.computeIfAbsent(q.type, k -> new double[2]);
			Store.Answer a = given.get(q.id);
			if (a == null) {
				continue;
			}
			t[1]++;
			if (a.right) {
				s.right++;
				t[0] += typeScore(q.type);
			} else {
				s.wrong++;
			}
			s.results.add(a);
			store.record(uid, a);
		}
		for (Map.Entry<Integer, double[]> t : types.entrySet()) {
			s.score += t.getValue()[0];
			s.types.add(Json.obj("typeid", t.getKey(), "name", typeName(t.getKey()), "score",
					format(t.getValue()[0]), "count", (int) t.getValue()[1]));
		}
		store.scores.computeIfAbsent(uid, k -> Collections.synchronizedList(new ArrayList<>())).add(s);
		store.scoreById.put(s.id, s);
		return graded(s);
	}

	static String format(double score) {
		return score == Math.floor(score) ? String.valueOf((long) score) : String.valueOf(score);
	}

	private Json graded(Store.Score s) {
		List<Json> results = new ArrayList<>();
		for (Store.Answer a : s.results) {
			results.add(Json.obj("questionid", a.questionId, "typeid", bank.questions.get(a.questionId).type,
					"isright", a.right ? 1 : 0, "useranswer", a.letters, "spendtime", String.valueOf(a.seconds)));
		}
		return Json.ok("paperscoreid", s.id, "paperid", s.paperId, "papername", s.name, "score", format(s.score),
				"right", s.right, "wrong", s.wrong, "time", s.time, "types", s.types, "results", results);
	}

	private Json records(Map<String, String> p) {
		List<Json> list = new ArrayList<>();
		for (Store.Score s : store.scores.getOrDefault(p.getOrDefault("uid", ""), Collections.emptyList())) {
			list.add(Json.obj("paperscoreid", s.id, "paperid", s.paperId, "papername", s.name,
					"score", format(s.score), "time", s.time));
		}
		return Json.ok("records", list);
	}

	interface Filter {
		boolean keep(Store.Answer a);
	}

	/** The points holding the user's answers that pass the filter, with how many each. */
	private Json pointsOf(String uid, Filter filter) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Store.Answer a : store.answersOf(uid == null ? "" : uid).values()) {
			if (filter.keep(a)) {
				counts.merge(bank.questions.get(a.questionId).pointId, 1, Integer::sum);
			}
		}
		List<Json> list = new ArrayList<>();
		for (Bank.Point pt : bank.points.values()) {
			if (counts.containsKey(pt.id)) {
				list.add(Json.obj("pointid", pt.id, "name", pt.name, "count", counts.get(pt.id)));
			}
		}
		return Json.ok("points", list);
	}

	/** The user's answered questions of a point that pass the filter, with the answers. */
	private Json answered(Map<String, String> p, Filter filter) {
		List<Bank.Question> list = new ArrayList<>();
		List<Json> answers = new ArrayList<>();
		Map<String, Store.Answer> mine = store.answersOf(p.getOrDefault("uid", ""));
		for (Bank.Question q : pointQuestions(p.get("pointid"))) {
			Store.Answer a = mine.get(q.id);
			if (a != null && filter.keep(a)) {
				list.add(q);
				answers.add(Json.obj("questionid", q.id, "useranswer", a.letters, "isright", a.right ? 1 : 0,
						"spendtime", String.valueOf(a.seconds)));
			}
		}
		return questions(list, "answers", answers);
	}

	/**
	 * Generates a paper across the course's chapters, taking first the questions the user got
	 * wrong, then those not yet done, then the rest.
	 */
	private Json intelligent(Map<String, String> p) {
		String uid = p.getOrDefault("uid", "");
		Bank.Course course = bank.courses.get(p.getOrDefault("courseid", ""));
		if (uid.isEmpty() || course == null) {
			return Json.fail("无法组卷");
		}
		Map<String, Store.Answer> mine = store.answersOf(uid);
		Comparator<Bank.Question> priority = Comparator.comparingInt(q -> {
			Store.Answer a = mine.get(q.id);
			return a == null ? 1 : a.right ? 2 : 0;
		});
		List<List<Bank.Question>> byChapter = new ArrayList<>();
		for (Bank.Chapter ch : course.chapters) {
			List<Bank.Question> list = new ArrayList<>();
			for (Bank.Point pt : ch.points) {
				for (Bank.Question q : pt.questions) {
					if (Bank.answerable(q)) {
						list.add(q);
					}
				}
			}
			list.sort(priority);
			byChapter.add(list);
		}
		List<Bank.Question> chosen = new ArrayList<>();
		for (int i = 0; chosen.size() < INTELLIGENT_SIZE; i++) {
			boolean any = false;
			for (List<Bank.Question> list : byChapter) {
				if (i < list.size() && chosen.size() < INTELLIGENT_SIZE) {
					chosen.add(list.get(i));
					any = true;
				}
			}
			if (!any) {
				break;
			}
		}
		chosen.sort(priority);
		List<String> ids = new ArrayList<>();
		for (Bank.Question q : chosen) {
			ids.add(q.id);
		}
		store.generated.put(uid + "/" + course.id, ids);
		return questions(chosen);
	}
}
