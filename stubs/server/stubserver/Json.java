package stubserver;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** JSON text built from strings, numbers, booleans, lists, maps and other Json values. */
final class Json {

	private final String text;

	private Json(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/** An object from alternating keys and values. */
	static Json obj(Object... keysAndValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(quote(String.valueOf(keysAndValues[i]))).append(':').append(value(keysAndValues[i + 1]));
		}
		return new Json(sb.append('}').toString());
	}

	static Json ok(Object... keysAndValues) {
		Object[] all = new Object[keysAndValues.length + 2];
		all[0] = "code";
		all[1] = 0;
		System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
		return obj(all);
	}

	static Json fail(String message) {
		return obj("code", 1, "msg", message);
	}

	private static String value(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Json || v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Iterator it = ((Collection) v).iterator(); it.hasNext();) {
				sb.append(value(it.next())).append(it.hasNext() ? "," : "");
			}
			return sb.append(']').toString();
		}
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Iterator it = ((Map) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append(quote(String.valueOf(e.getKey()))).append(':').append(value(e.getValue()))
						.append(it.hasNext() ? "," : "");
			}
			return sb.append('}').toString();
		}
		return quote(v.toString());
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
