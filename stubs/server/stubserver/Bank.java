package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The question bank the stand-in server loads from bank.txt beside it. */
final class Bank {

	static final class Course {
		String id, name;
		final List<Chapter> chapters = new ArrayList<>();
	}

	static final class Chapter {
		String id, courseId, name;
		final List<Point> points = new ArrayList<>();
	}

	static final class Point {
		String id, chapterId, name;
		final List<Question> questions = new ArrayList<>();
	}

	static final class Paper {
		String id, courseId, viewId, flagCenter, name;
		final List<String[]> passages = new ArrayList<>();
		final List<Question> questions = new ArrayList<>();

		Json toJson() {
			return Json.obj("paperid", id, "paperviewid", viewId, "papername", name, "flagcenter", flagCenter);
		}
	}

	static final class Question {
		String id, pointId, parentId, paperId, textureId, answer, content, analysis;
		int type;
		final List<String[]> options = new ArrayList<>();

		Json toJson(long averageTime) {
			List<Json> opts = new ArrayList<>();
			for (String[] o : options) {
				opts.add(Json.obj("letter", o[0], "text", o[1]));
			}
			return Json.obj("questionid", id, "parentid", parentId, "typeid", type, "content", content,
					"answer", answer, "analysis", analysis, "pointid", pointId, "paperid", paperId,
					"textureid", textureId, "averagetime", String.valueOf(averageTime), "options", opts);
		}
	}

	final Map<String, Course> courses = new LinkedHashMap<>();
	final Map<String, Chapter> chapters = new LinkedHashMap<>();
	final Map<String, Point> points = new LinkedHashMap<>();
	final Map<String, Paper> papers = new LinkedHashMap<>();
	final Map<String, Question> questions = new LinkedHashMap<>();

	static Bank load(Path file) throws IOException {
		Bank bank = new Bank();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			switch (f[0]) {
			case "course": {
				Course c = new Course();
				c.id = f[1];
				c.name = f[2];
				bank.courses.put(c.id, c);
				break;
			}
			case "chapter": {
				Chapter c = new Chapter();
				c.courseId = f[1];
				c.id = f[2];
				c.name = f[3];
				bank.chapters.put(c.id, c);
				bank.courses.get(c.courseId).chapters.add(c);
				break;
			}
			case "point": {
				Point p = new Point();
				p.chapterId = f[1];
				p.id = f[2];
				p.name = f[3];
				bank.points.put(p.id, p);
				bank.chapters.get(p.chapterId).points.add(p);
				break;
			}
			case "paper": {
				Paper p = new Paper();
				p.courseId = f[1];
				p.id = f[2];
				p.viewId = f[3];
				p.flagCenter = f[4];
				p.name = f[5];
				bank.papers.put(p.id, p);
				break;
			}
			case "passage":
				bank.papers.get(f[1]).passages.add(new String[] { f[2], f[3], f[4] });
				break;
			case "question": {
				Question q = new Question();
				q.id = f[1];
				q.pointId = f[2];
				q.type = Integer.parseInt(f[3]);
				q.parentId = f[4];
				q.paperId = "-".equals(f[5]) ? "" : f[5];
				q.textureId = "-".equals(f[6]) ? "" : f[6];
				q.answer = "-".equals(f[7]) ? "" : f[7];
				q.content = f[8];
				q.analysis = "-".equals(f[9]) ? "" : f[9];
				for (String o : f[10].isEmpty() ? new String[0] : f[10].split("\\|")) {
					q.options.add(new String[] { o.substring(0, 1), o.substring(2) });
				}
				bank.questions.put(q.id, q);
				bank.points.get(q.pointId).questions.add(q);
				if (!q.paperId.isEmpty()) {
					bank.papers.get(q.paperId).questions.add(q);
				}
				break;
			}
			default:
				throw new IOException("unknown record: " + line);
			}
		}
		return bank;
	}

	/** The course a question belongs to, through its point and chapter. */
	String courseOf(Question q) {
		return chapters.get(points.get(q.pointId).chapterId).courseId;
	}

	/** The questions a user answers (material questions are only stems). */
	static boolean answerable(Question q) {
		return !q.answer.isEmpty();
	}
}
