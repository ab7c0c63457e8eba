package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** What the stand-in server keeps per user, in memory. */
final class Store {

	/** A user's latest answer to a question. */
	static final class Answer {
		String questionId, letters;
		boolean right, practice;
		long seconds;
	}

	/** A graded paper. */
	static final class Score {
		String id, userId, paperId, name, time;
		double score;
		int right, wrong;
		final List<Json> types = new ArrayList<>();
		final List<Answer> results = new ArrayList<>();
	}

	final Map<String, Map<String, Answer>> answers = new ConcurrentHashMap<>();
	final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();
	final Map<String, List<Score>> scores = new ConcurrentHashMap<>();
	final Map<String, Score> scoreById = new ConcurrentHashMap<>();
	/** A user's generated paper per course: user id + "/" + course id to question ids. */
	final Map<String, List<String>> generated = new ConcurrentHashMap<>();
	/** Per question: total seconds and number of answers, over all users. */
	final Map<String, long[]> times = new ConcurrentHashMap<>();

	Map<String, Answer> answersOf(String userId) {
		return answers.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
	}

	synchronized void record(String userId, Answer answer) {
		answersOf(userId).put(answer.questionId, answer);
		long[] t = times.computeIfAbsent(answer.questionId, k -> new long[2]);
		t[0] += answer.seconds;
		t[1]++;
	}

	long averageTime(String questionId) {
		long[] t = times.get(questionId);
		return t == null || t[1] == 0 ? 0 : t[0] / t[1];
	}
}
