// Stand-in for the app's servers: the small JSON reader and writer that its parts share.
package com.obnetra.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into Map, List, String, Long, Double, Boolean or null, and writes such values
 * back as JSON text.
 */
final class Json {

	private final String text;
	private int at;

	private Json(String text) {
		this.text = text;
	}

	/**
	 * Parses one JSON value; throws IllegalArgumentException on malformed text.
	 */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.at != text.length()) {
			throw p.error();
		}
		return value;
	}

	/**
	 * Parses a JSON object; anything else gives IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String text) {
		Object value = parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("JSON object expected");
		}
		return (Map<String, Object>) value;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value instanceof Map) {
			out.append('{');
			String comma = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(comma);
				quote(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
				comma = ",";
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			String comma = "";
			for (Object item : (Collection<?>) value) {
				out.append(comma);
				write(item, out);
				comma = ",";
			}
			out.append(']');
		} else if (value instanceof String) {
			quote((String) value, out);
		} else {
			out.append(value);
		}
	}

	private static void quote(String s, StringBuilder out) {
		out.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}

	private Object value() {
		skipSpace();
		if (at >= text.length()) {
			throw error();
		}
		char c = text.charAt(at);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			at++;
			if (!consume('}')) {
				do {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
				} while (consume(','));
				expect('}');
			}
			return map;
		} else if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			at++;
			if (!consume(']')) {
				do {
					list.add(value());
				} while (consume(','));
				expect(']');
			}
			return list;
		} else if (c == '"') {
			return string();
		} else if (text.startsWith("true", at)) {
			at += 4;
			return Boolean.TRUE;
		} else if (text.startsWith("false", at)) {
			at += 5;
			return Boolean.FALSE;
		} else if (text.startsWith("null", at)) {
			at += 4;
			return null;
		}
		int start = at;
		while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
			at++;
		}
		String number = text.substring(start, at);
		try {
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String string() {
		expect('"');
		StringBuilder out = new StringBuilder();
		while (at < text.length()) {
			char c = text.charAt(at++);
			if (c == '"') {
				return out.toString();
			}
			if (c == '\\' && at < text.length()) {
				char e = text.charAt(at++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u':
					if (at + 4 > text.length()) {
						throw error();
					}
					out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
					at += 4;
					break;
				default: out.append(e);
				}
			} else {
				out.append(c);
			}
		}
		throw error();
	}

	private void skipSpace() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	private boolean consume(char c) {
		skipSpace();
		if (at < text.length() && text.charAt(at) == c) {
			at++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!consume(c)) {
			throw error();
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Malformed JSON at " + at);
	}
}
