package ch.fendenix.tax.common.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A parsed expression of the logic model (computed values, conditions, checks). Grammar: numbers,
 * {@code 'strings'}, {@code true}/{@code false}, data-model keys, {@code + - * /}, {@code = != < <= > >=},
 * {@code and or not}, parentheses, {@code sum(T.Col)} and {@code count(T)}. A missing value counts as 0, "" or
 * false, whichever its partner in the operation needs.
 */
final class Expression {

	/**
	 * Resolves the names of an expression.
	 */
	interface Env {

		/**
		 * @param name a data-model key as written in the expression
		 * @return its value, null when missing
		 */
		@Nullable Object value(String name);

		/**
		 * @param name {@code T.Col}
		 * @return the sum of the column over the rows of table {@code T}
		 */
		BigDecimal sum(String name);

		/**
		 * @param name the table key {@code T}
		 * @return the number of rows of the table
		 */
		int count(String name);
	}

	/**
	 * A compiled subexpression. Names are resolved through the Env on every call, so one parsed
	 * expression serves any data model.
	 */
	private interface Node {
		@Nullable Object eval(Env env);
	}

	private final String text;
	private final List<String> names = new ArrayList<>();
	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private final Node root;

	/**
	 * The whole text is tokenized before parsing starts. Parsing begins at the loosest level
	 * ("or"). Tokens left over afterwards, as in "1 2" or "a < b < c", make the text invalid.
	 */
	private Expression(String text) {
		this.text = text;
		tokenize();
		root = parseOr();
		if (pos < tokens.size()) {
			throw error("unexpected '" + tokens.get(pos) + "'");
		}
	}

	/**
	 * @param text the expression
	 * @return the parsed expression
	 * @throws IllegalArgumentException if the text is no valid expression
	 */
	static Expression parse(String text) {
		return new Expression(text);
	}

	/**
	 * @return the data-model keys and function arguments the expression names, in order
	 */
	List<String> getNames() {
		return Collections.unmodifiableList(names);
	}

	/**
	 * @param env the name resolver
	 * @return the value: BigDecimal, String, Boolean, LocalDate or null
	 */
	@Nullable Object evaluate(Env env) {
		return root.eval(env);
	}

	/**
	 * @param env the name resolver
	 * @return the value as a truth value
	 */
	boolean test(Env env) {
		return toBoolean(root.eval(env));
	}

	@Override
	public String toString() {
		return text;
	}

	// ---- values

	static BigDecimal toNumber(@Nullable Object v) {
		// Values that cannot be read as numbers count as 0, including null and text such as
		// "12,5". Surrounding blanks are ignored, so " 12.5 " gives 12.5.
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof String && isNumeric((String) v)) {
			return new BigDecimal(((String) v).trim());
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Numbers are true when non-zero. Text is true only for "true" in any case, so "yes" is false.
	 */
	static boolean toBoolean(@Nullable Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toNumber(v).signum() != 0;
		}
		return v != null && "true".equalsIgnoreCase(v.toString().trim());
	}

	private static boolean isNumeric(String s) {
		// This allows an optional minus, digits and an optional fraction. ".5", "+1" and "1e3" do
		// not count as numbers.
		return s.trim().matches("-?\\d+(\\.\\d+)?");
	}

	private static boolean isNumberLike(@Nullable Object v) {
		return v == null || v instanceof Number || (v instanceof String && isNumeric((String) v));
	}

	/**
	 * Compares two values: numerically when one is a number, as truth values when one is boolean, as dates when
	 * both are dates, else as strings.
	 */
	private static int compare(@Nullable Object a, @Nullable Object b) {
		// A numeric comparison needs one real Number and a partner that reads as one. So 5 = '5'
		// holds, null = 0 holds, and 5 = 'x' falls through to the string comparison.
		if ((a instanceof Number || b instanceof Number) && isNumberLike(a) && isNumberLike(b)) {
			return toNumber(a).compareTo(toNumber(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		if (a instanceof LocalDate || b instanceof LocalDate) {
			// A partner that is not a date, including null, counts as LocalDate.MIN. A missing
			// date therefore sorts before every date.
			LocalDate da = a instanceof LocalDate ? (LocalDate) a : LocalDate.MIN;
			LocalDate db = b instanceof LocalDate ? (LocalDate) b : LocalDate.MIN;
			return da.compareTo(db);
		}
		return Objects.toString(a, "").compareTo(Objects.toString(b, ""));
	}

	// ---- lexer

	private void tokenize() {
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (Character.isDigit(c)) {
				// Digits and dots are taken greedily. "1.2.3" becomes one token and is rejected
				// later as a bad number.
				while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
			} else if (c == '\'') {
				// Strings have no escape, so a string cannot contain a quote.
				i = text.indexOf('\'', i + 1);
				if (i < 0) {
					throw error("unterminated string");
				}
				i++;
			} else if (Character.isLetter(c) || c == '_') {
				// Dots and brackets belong to the name, so Kinder.Kind[1].Name is a single token.
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "._[]".indexOf(text.charAt(i)) >= 0)) {
					i++;
				}
			} else if ((c == '<' || c == '>' || c == '!') && i + 1 < n && text.charAt(i + 1) == '=') {
				i += 2;
			} else if ("=<>+-*/(),".indexOf(c) >= 0) {
				i++;
			} else {
				throw error("unexpected character '" + c + "'");
			}
			tokens.add(text.substring(start, i));
		}
	}

	// ---- parser (recursive descent, one method per precedence level)

	private IllegalArgumentException error(String msg) {
		return new IllegalArgumentException("Invalid expression \"" + text + "\": " + msg);
	}

	private @Nullable String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean accept(String token) {
		if (token.equals(peek())) {
			pos++;
			return true;
		}
		return false;
	}

	private String next() {
		String t = peek();
		if (t == null) {
			throw error("unexpected end");
		}
		pos++;
		return t;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw error("'" + token + "' expected");
		}
	}

	private Node parseOr() {
		Node left = parseAnd();
		while (accept("or")) {
			Node l = left;
			Node r = parseAnd();
			// Java's || stops early, so the right side is not evaluated when the left is true.
			left = env -> toBoolean(l.eval(env)) || toBoolean(r.eval(env));
		}
		return left;
	}

	private Node parseAnd() {
		Node left = parseNot();
		while (accept("and")) {
			Node l = left;
			Node r = parseNot();
			left = env -> toBoolean(l.eval(env)) && toBoolean(r.eval(env));
		}
		return left;
	}

	private Node parseNot() {
		if (accept("not")) {
			// "not" binds looser than comparisons: "not a = b" means not (a = b). It also nests,
			// as in "not not x".
			Node operand = parseNot();
			return env -> !toBoolean(operand.eval(env));
		}
		return parseComparison();
	}

	private Node parseComparison() {
		Node l = parseSum();
		// At most one comparison is allowed per level. A second operator stays unconsumed and is
		// rejected.
		String op = peek();
		if (op == null || !(op.equals("=") || op.equals("!=") || op.equals("<") || op.equals("<=") || op.equals(">")
				|| op.equals(">="))) {
			return l;
		}
		pos++;
		Node r = parseSum();
		switch (op) {
		case "=":
			return env -> compare(l.eval(env), r.eval(env)) == 0;
		case "!=":
			return env -> compare(l.eval(env), r.eval(env)) != 0;
		case "<":
			return env -> compare(l.eval(env), r.eval(env)) < 0;
		case "<=":
			return env -> compare(l.eval(env), r.eval(env)) <= 0;
		case ">":
			return env -> compare(l.eval(env), r.eval(env)) > 0;
		default:
			return env -> compare(l.eval(env), r.eval(env)) >= 0;
		}
	}

	private Node parseSum() {
		Node left = parseProduct();
		while ("+".equals(peek()) || "-".equals(peek())) {
			boolean plus = next().equals("+");
			Node l = left;
			Node r = parseProduct();
			left = plus ? env -> toNumber(l.eval(env)).add(toNumber(r.eval(env)))
					: env -> toNumber(l.eval(env)).subtract(toNumber(r.eval(env)));
		}
		return left;
	}

	private Node parseProduct() {
		Node left = parseUnary();
		while ("*".equals(peek()) || "/".equals(peek())) {
			boolean times = next().equals("*");
			Node l = left;
			Node r = parseUnary();
			left = times ? env -> toNumber(l.eval(env)).multiply(toNumber(r.eval(env))) : env -> divide(
					toNumber(l.eval(env)), toNumber(r.eval(env)));
		}
		return left;
	}

	/**
	 * The quotient is rounded HALF_UP to 10 places, then trailing zeros are stripped. 1/3 gives
	 * 0.3333333333 and 6/3 gives 2.
	 */
	private static BigDecimal divide(BigDecimal a, BigDecimal b) {
		// a missing divisor counts as 0 like every missing value; the quotient is then 0
		return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	/**
	 * Unary minus binds tighter than * and /, so "-a*b" is (-a)*b.
	 */
	private Node parseUnary() {
		if (accept("-")) {
			Node operand = parseUnary();
			return env -> toNumber(operand.eval(env)).negate();
		}
		return parsePrimary();
	}

	private Node parsePrimary() {
		String t = next();
		char c = t.charAt(0);
		if (t.equals("(")) {
			Node inner = parseOr();
			expect(")");
			return inner;
		}
		if (Character.isDigit(c)) {
			BigDecimal number;
			try {
				number = new BigDecimal(t);
			} catch (NumberFormatException e) {
				throw error("bad number " + t);
			}
			return env -> number;
		}
		if (c == '\'') {
			String s = t.substring(1, t.length() - 1);
			return env -> s;
		}
		if (t.equals("true") || t.equals("false")) {
			Boolean b = Boolean.valueOf(t);
			return env -> b;
		}
		// The keywords and, or and not can never be used as names.
		if (!Character.isLetter(c) && c != '_' || t.equals("and") || t.equals("or") || t.equals("not")) {
			throw error("unexpected '" + t + "'");
		}
		// A name followed by "(" is a function with exactly one argument that starts with a
		// letter.
		if (accept("(")) {
			String arg = next();
			if (!Character.isLetter(arg.charAt(0))) {
				throw error("table key expected in " + t + "(..)");
			}
			expect(")");
			// The argument is recorded so that the parser's key check covers table and column keys
			// too.
			names.add(arg);
			if (t.equals("sum")) {
				return env -> env.sum(arg);
			}
			if (t.equals("count")) {
				return env -> BigDecimal.valueOf(env.count(arg));
			}
			throw error("unknown function " + t);
		}
		names.add(t);
		return env -> env.value(t);
	}
}
