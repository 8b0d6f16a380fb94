/*
 * Stand-in for Jira Cloud: the small JQL evaluator of the stand-in Jira (StubJira). It knows the forms
 * the add-on builds: field = value, !=, >, >=, <, <=, in (...), not in (...), is [not] EMPTY (or null),
 * AND, OR, parentheses and ORDER BY field [ASC|DESC], ...; dates as "yyyy-MM-dd" (or with " HH:mm").
 */
package com.obvelin.stubjira;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvelin.stubjira.JiraData.Issue;
import com.obvelin.stubjira.JiraData.JiraError;

public class Jql {

	private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|>=|<=|[=<>(),]|[^\\s=!<>(),\"']+)");
	private static final Pattern KEY = Pattern.compile("([A-Za-z][A-Za-z0-9_]*)-(\\d+)");

	private final JiraData data;
	private final List<String> tokens = new ArrayList<String>();
	/** true where the token was quoted, so it is never a keyword. */
	private final List<Boolean> quoted = new ArrayList<Boolean>();
	private int pos;
	private Predicate<Issue> where = i -> true;
	private final List<String[]> orderBy = new ArrayList<String[]>();

	/** Parses the query; a syntax error or an unknown field is a 400 JiraError. */
	public Jql(String text, JiraData data) {
		this.data = data;
		Matcher m = TOKEN.matcher(text == null ? "" : text);
		int end = 0;
		while (m.find() && m.start() == end) {
			String t = m.group(1);
			boolean q = t.startsWith("\"") || t.startsWith("'");
			tokens.add(q ? t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1") : t);
			quoted.add(q);
			end = m.end();
		}
		if (!text(text).substring(end).trim().isEmpty()) {
			throw error("Error in the JQL Query: unexpected text at character " + end);
		}
		if (pos < tokens.size() && !isWord("order")) {
			where = or();
		}
		if (isWord("order")) {
			pos++;
			expectWord("by");
			do {
				String field = next();
				field(field);
				String dir = "asc";
				if (isWord("asc") || isWord("desc")) {
					dir = next().toLowerCase();
				}
				orderBy.add(new String[] { field, dir });
			} while (accept(","));
		}
		if (pos < tokens.size()) {
			throw error("Error in the JQL Query: unexpected '" + tokens.get(pos) + "'");
		}
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public boolean matches(Issue issue) {
		return where.test(issue);
	}

	/** Sorts by the ORDER BY fields; without them by id ascending (the order of creation). */
	public void sort(List<Issue> issues) {
		Comparator<Issue> c = Comparator.comparingLong(i -> i.id);
		for (int k = orderBy.size() - 1; k >= 0; k--) {
			final String[] ob = orderBy.get(k);
			Comparator<Issue> byField = (a, b) -> compareValues(first(a, ob[0]), first(b, ob[0]));
			c = (ob[1].equals("desc") ? byField.reversed() : byField).thenComparing(c);
		}
		Collections.sort(issues, c);
	}

	private String first(Issue i, String field) {
		List<String> v = data.jqlValues(i, field);
		return v.isEmpty() ? null : v.get(0);
	}

	// ---------------------------------------------------------------- parser

	private static JiraError error(String message) {
		return new JiraError(400, message);
	}

	private boolean isWord(String w) {
		return pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equalsIgnoreCase(w);
	}

	private boolean accept(String w) {
		if (isWord(w)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expectWord(String w) {
		if (!accept(w)) {
			throw error("Error in the JQL Query: expecting '" + w + "'");
		}
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw error("Error in the JQL Query: the query ends too early");
		}
		return tokens.get(pos++);
	}

	private void field(String name) {
		if (!data.isJqlField(name)) {
			throw error("Field '" + name + "' does not exist or you do not have permission to view it.");
		}
	}

	private Predicate<Issue> or() {
		Predicate<Issue> p = and();
		while (accept("or")) {
			p = p.or(and());
		}
		return p;
	}

	private Predicate<Issue> and() {
		Predicate<Issue> p = term();
		while (accept("and")) {
			p = p.and(term());
		}
		return p;
	}

	private Predicate<Issue> term() {
		if (accept("(")) {
			Predicate<Issue> p = or();
			expectWord(")");
			return p;
		}
		final String field = next();
		field(field);
		if (accept("is")) {
			final boolean not = accept("not");
			if (!accept("empty") && !accept("null")) {
				throw error("Error in the JQL Query: expecting EMPTY after IS");
			}
			return i -> data.jqlValues(i, field).isEmpty() != not;
		}
		final boolean not = accept("not");
		if (accept("in")) {
			expectWord("(");
			final List<String> values = new ArrayList<String>();
			do {
				values.add(next());
			} while (accept(","));
			expectWord(")");
			return i -> anyEqual(data.jqlValues(i, field), values, not);
		}
		if (not) {
			throw error("Error in the JQL Query: expecting IN after NOT");
		}
		// Only =, !=, >, >=, < and <= are accepted. Jira's ~, WAS and CHANGED operators give a 400
		// here. A function value such as currentUser() also fails: its parentheses are left over
		// and the constructor rejects them, while Jira evaluates such functions.
		final String op = next();
		final boolean emptyOperand = isWord("empty") || isWord("null");
		final String value = next();
		switch (op) {
		case "=":
			return emptyOperand ? i -> data.jqlValues(i, field).isEmpty() : i -> anyEqual(data.jqlValues(i, field), Arrays.asList(value), false);
		case "!=":
			return emptyOperand ? i -> !data.jqlValues(i, field).isEmpty() : i -> anyEqual(data.jqlValues(i, field), Arrays.asList(value), true);
		case ">":
		case ">=":
		case "<":
		case "<=":
			return i -> {
				for (String v : data.jqlValues(i, field)) {
					int c = compareValues(v, value);
					if (op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0) {
						return true;
					}
				}
				return false;
			};
		default:
			throw error("Error in the JQL Query: unsupported operator '" + op + "'");
		}
	}

	/** "=" / "in": some value is one of the operands; "!=" / "not in" (negated): a value exists and none is. */
	private static boolean anyEqual(List<String> values, List<String> operands, boolean negated) {
		boolean hit = false;
		for (String v : values) {
			for (String o : operands) {
				hit |= v.equalsIgnoreCase(o);
			}
		}
		return negated ? !values.isEmpty() && !hit : hit;
	}

	// ---------------------------------------------------------------- comparing

	/** Compares dates as instants (UTC), numbers as numbers, issue keys by project then number, else text; empty comes last. */
	static int compareValues(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		Long da = instant(a);
		Long db = instant(b);
		if (da != null && db != null) {
			return Long.compare(da, db);
		}
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			// not numbers
		}
		Matcher ka = KEY.matcher(a);
		Matcher kb = KEY.matcher(b);
		if (ka.matches() && kb.matches() && ka.group(1).equalsIgnoreCase(kb.group(1))) {
			return Long.compare(Long.parseLong(ka.group(2)), Long.parseLong(kb.group(2)));
		}
		return a.compareToIgnoreCase(b);
	}

	/** Millis of a Jira timestamp, a "yyyy-MM-dd[ HH:mm]" or "yyyy/MM/dd[ HH:mm]" date; null otherwise. */
	static Long instant(String s) {
		// Relative dates such as -1d or -2w are not read as dates here, so they fall through to a
		// text comparison, while Jira treats them as offsets from now.
		try {
			if (s.length() > 16 && s.charAt(10) == 'T') {
				return OffsetDateTime.parse(s, JiraData.TIMESTAMP).toInstant().toEpochMilli();
			}
			String t = s.replace('/', '-');
			if (t.length() == 10) {
				// A bare date or date-time is taken as UTC here, while Jira reads JQL dates in the
				// searching user's time zone.
				return LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
			}
			return LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
