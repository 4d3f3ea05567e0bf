/*
 * Compiles a subset of Molang expression text into a tree of Expr nodes and evaluates that tree
 * against a Scope of per-player floats. parse runs a recursive-descent Parser that has one method
 * per precedence tier, from ternary down to primary. fold then replaces each Unary, Binary,
 * Ternary or Call whose inputs are all constants with a single Const. Query names resolve at parse
 * time to a slot index into Scope.values, so QUERIES and the slot constants must keep the same
 * order. Truth values are floats: comparisons yield 1 or 0, and any non-zero value counts as true.
 */
package me.zalvivo.capesmod.cosmetic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small Molang subset: numbers, {@code q.*} queries, {@code math.*} functions, the arithmetic,
 * comparison and boolean operators and the {@code ?:} ternary. Parsed expressions are
 * constant-folded.
 */
public final class Molang {
    /** Per-player queries an expression can read, in slot order (see {@link #QUERIES}). */
    public static final class Scope {
        /**
         * There is one float per entry of QUERIES, indexed by the slot constants below; because
         * the array is sized from QUERIES, a name added there gets a slot.
         */
        public final float[] values = new float[QUERIES.length];
    }

    /**
     * Each slot index must equal the position of its name in QUERIES, e.g. IS_SNEAKING = 4 matches
     * QUERIES[4] = "is_sneaking".
     */
    public static final int
            LIFE_TIME = 0, ANIM_TIME = 1, GROUND_SPEED = 2, DISTANCE_MOVED = 3,
            IS_SNEAKING = 4, IS_MOVING = 5, IS_IN_WATER = 6, IS_SWIMMING = 7,
            IS_GLIDING = 8, IS_RIDING = 9, HEAD_PITCH = 10, HEAD_YAW = 11;

    /**
     * These are the names accepted after q. or query., in lower case; identifier turns a matching
     * name into its array index, which becomes the Query slot.
     */
    public static final String[] QUERIES = {
            "life_time", "anim_time", "ground_speed", "modified_distance_moved",
            "is_sneaking", "is_moving", "is_in_water", "is_swimming", "is_gliding",
            "is_riding", "head_pitch", "head_yaw"
    };

    /** Longest expression source {@link #parse} accepts. */
    public static final int MAX_LENGTH = 512;

    /** A compiled expression node, evaluated against a {@link Scope}. */
    public interface Expr {
        /**
         * fold calls eval with a null scope on constant subtrees, so a node whose constant()
         * returns true must not read the scope.
         */
        float eval(Scope scope);

        /**
         * fold only collapses a node when all of its children return true here; of the node types
         * shown, only Const overrides it.
         */
        default boolean constant() {
            return false;
        }
    }

    /** A fixed-value expression. */
    public static Expr constant(float value) {
        return new Const(value);
    }

    private record Const(float value) implements Expr {
        public float eval(Scope scope) {
            return value;
        }

        public boolean constant() {
            return true;
        }
    }

    /**
     * The slot is always a valid QUERIES index, because identifier only builds a Query from an
     * index it found in that array.
     */
    private record Query(int slot) implements Expr {
        public float eval(Scope scope) {
            return scope.values[slot];
        }
    }

    /**
     * Any op other than '-' is logical not, which maps 0 to 1 and every other value, including
     * NaN, to 0.
     */
    private record Unary(char op, Expr child) implements Expr {
        public float eval(Scope scope) {
            float v = child.eval(scope);
            return op == '-' ? -v : (v == 0 ? 1 : 0);
        }
    }

    private record Binary(String op, Expr lhs, Expr rhs) implements Expr {
        public float eval(Scope scope) {
            // The left side is evaluated first so that && and || can skip the right side, e.g. 0
            // && q.is_moving never reads the query.
            float a = lhs.eval(scope);
            // `&&`/`||` read as truth: any non-zero value is true.
            if (op.equals("&&")) return (a != 0 && rhs.eval(scope) != 0) ? 1 : 0;
            if (op.equals("||")) return (a != 0 || rhs.eval(scope) != 0) ? 1 : 0;
            float b = rhs.eval(scope);
            return switch (op) {
                case "+" -> a + b;
                case "-" -> a - b;
                case "*" -> a * b;
                // Division by zero yields 0 rather than infinity or NaN, so 1 / 0 evaluates to 0.
                case "/" -> b == 0 ? 0 : a / b;
                case "<" -> a < b ? 1 : 0;
                case "<=" -> a <= b ? 1 : 0;
                case ">" -> a > b ? 1 : 0;
                case ">=" -> a >= b ? 1 : 0;
                case "==" -> a == b ? 1 : 0;
                case "!=" -> a != b ? 1 : 0;
                default -> 0;
            };
        }
    }

    /**
     * Only the chosen branch is evaluated.
     */
    private record Ternary(Expr test, Expr then, Expr other) implements Expr {
        public float eval(Scope scope) {
            return test.eval(scope) != 0 ? then.eval(scope) : other.eval(scope);
        }
    }

    /** A `math.*` function call, by lower-cased name. */
    private record Call(String name, Expr[] args) implements Expr {
        /**
         * Missing arguments default to 0 and arguments past the third are never evaluated, so
         * math.min(5) gives min(5, 0) = 0.
         */
        public float eval(Scope scope) {
            float a = args.length > 0 ? args[0].eval(scope) : 0;
            float b = args.length > 1 ? args[1].eval(scope) : 0;
            float c = args.length > 2 ? args[2].eval(scope) : 0;
            return switch (name) {
                // The trig functions take and return degrees, so math.sin(90) is 1 and
                // math.atan2(1, 1) is 45.
                case "sin" -> (float) Math.sin(Math.toRadians(a));
                case "cos" -> (float) Math.cos(Math.toRadians(a));
                case "asin" -> (float) Math.toDegrees(Math.asin(a));
                case "acos" -> (float) Math.toDegrees(Math.acos(a));
                case "atan" -> (float) Math.toDegrees(Math.atan(a));
                case "atan2" -> (float) Math.toDegrees(Math.atan2(a, b));
                // sqrt of a negative number, and ln of zero or less, return 0 instead of NaN.
                case "sqrt" -> a >= 0 ? (float) Math.sqrt(a) : 0;
                case "abs" -> Math.abs(a);
                case "min" -> Math.min(a, b);
                case "max" -> Math.max(a, b);
                case "pow" -> (float) Math.pow(a, b);
                case "exp" -> (float) Math.exp(a);
                case "ln" -> a > 0 ? (float) Math.log(a) : 0;
                case "floor" -> (float) Math.floor(a);
                case "ceil" -> (float) Math.ceil(a);
                // Math.round on a float returns an int, which is widened back; halves round up, so
                // round(-2.5) is -2.
                case "round" -> Math.round(a);
                // This rounds toward zero: trunc(-2.7) is -2 and trunc(2.7) is 2.
                case "trunc" -> (float) (a < 0 ? Math.ceil(a) : Math.floor(a));
                // Java % keeps the sign of the dividend, so mod(-7, 3) is -1.
                case "mod" -> b == 0 ? 0 : a % b;
                // The blend is not clamped: lerp(2, 4, 0.5) is 3, and a c of 2 extrapolates to 6.
                case "lerp" -> a + (b - a) * c;
                // The argument order is value, min, max: clamp(5, 0, 3) gives max(0, min(3, 5)) =
                // 3.
                case "clamp" -> Math.max(b, Math.min(c, a));
                // This is the smoothstep curve 3a² − 2a³; at a = 0.5 it gives 0.75 − 0.25 = 0.5.
                case "hermite_blend" -> 3 * a * a - 2 * a * a * a;
                // Deterministic: the midpoint of the two bounds instead of a roll.
                case "random" -> (a + b) * 0.5f;
                default -> 0;
            };
        }
    }

    /**
     * Compiles an expression: numbers, `q.` queries and `math.` functions, the
     * arithmetic/comparison/boolean operators and the `?:` ternary.
     */
    public static Expr parse(String source) throws IOException {
        // Caps what a single expression can cost to parse.
        if (source.length() > MAX_LENGTH) {
            throw new IOException("expression longer than " + MAX_LENGTH + " characters");
        }
        // Parsing starts at the lowest-precedence rule, so a whole expression, including a
        // top-level ?:, is consumed.
        Parser p = new Parser(source);
        Expr expr = p.ternary();
        p.skipSpace();
        // A single trailing `;` is allowed.
        if (p.at < p.text.length() && p.text.charAt(p.at) == ';') {
            p.at++;
            p.skipSpace();
        }
        // Anything left after the expression and an optional ';' is an error; for example "1 2"
        // stops at '2'.
        if (p.at < p.text.length()) {
            throw new IOException("unexpected '" + p.text.charAt(p.at) + "' in \"" + source + "\"");
        }
        return fold(expr);
    }

    /**
     * Folding works bottom-up, so children are folded first. A node whose children are then all
     * Const is evaluated once and replaced by its value; for example, 2 * 3 + q.life_time becomes
     * Binary(+, Const 6, Query).
     */
    private static Expr fold(Expr expr) {
        return switch (expr) {
            case Unary u -> {
                Expr child = fold(u.child);
                yield child.constant() ? new Const(new Unary(u.op, child).eval(null)) : new Unary(u.op, child);
            }
            case Binary b -> {
                Expr lhs = fold(b.lhs);
                Expr rhs = fold(b.rhs);
                yield lhs.constant() && rhs.constant()
                        ? new Const(new Binary(b.op, lhs, rhs).eval(null))
                        : new Binary(b.op, lhs, rhs);
            }
            case Ternary t -> {
                Expr test = fold(t.test);
                Expr then = fold(t.then);
                Expr other = fold(t.other);
                if (test.constant()) {
                    // A constant test drops the ternary and keeps only the chosen branch, which
                    // may itself still read queries.
                    yield test.eval(null) != 0 ? then : other;
                }
                yield new Ternary(test, then, other);
            }
            case Call c -> {
                boolean constant = true;
                Expr[] args = new Expr[c.args.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = fold(c.args[i]);
                    constant &= args[i].constant();
                }
                Expr folded = new Call(c.name, args);
                // A call with no arguments counts as constant, so math.random() folds to (0 + 0) *
                // 0.5 = 0.
                yield constant ? new Const(folded.eval(null)) : folded;
            }
            // Const and Query nodes come back unchanged, and a null input comes back as null.
            case null, default -> expr;
        };
    }

    /**
     * The cursor at is advanced by every method past what it consumes. A failed take leaves it
     * just past any whitespace it skipped.
     */
    private static final class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        /**
         * Tokens are matched by prefix, so callers must try longer tokens first, e.g. <= before <.
         */
        boolean take(String token) {
            skipSpace();
            if (text.startsWith(token, at)) {
                at += token.length();
                return true;
            }
            return false;
        }

        /**
         * The ternary is right-associative: a ? b : c ? d : e parses as a ? b : (c ? d : e), and
         * the middle branch may itself be a full ternary.
         */
        Expr ternary() throws IOException {
            Expr test = or();
            if (take("?")) {
                Expr then = ternary();
                if (!take(":")) throw new IOException("'?' without ':' in \"" + text + "\"");
                return new Ternary(test, then, ternary());
            }
            return test;
        }

        /**
         * Each binary tier loops to build a left-associative chain, so a || b || c becomes (a ||
         * b) || c.
         */
        Expr or() throws IOException {
            Expr lhs = and();
            while (take("||")) lhs = new Binary("||", lhs, and());
            return lhs;
        }

        Expr and() throws IOException {
            Expr lhs = equality();
            while (take("&&")) lhs = new Binary("&&", lhs, equality());
            return lhs;
        }

        Expr equality() throws IOException {
            Expr lhs = comparison();
            while (true) {
                if (take("==")) lhs = new Binary("==", lhs, comparison());
                else if (take("!=")) lhs = new Binary("!=", lhs, comparison());
                else return lhs;
            }
        }

        Expr comparison() throws IOException {
            Expr lhs = additive();
            while (true) {
                // The two-character operators are tried before < and >, so that <= is not read as
                // < followed by a stray =.
                if (take("<=")) lhs = new Binary("<=", lhs, additive());
                else if (take(">=")) lhs = new Binary(">=", lhs, additive());
                else if (take("<")) lhs = new Binary("<", lhs, additive());
                else if (take(">")) lhs = new Binary(">", lhs, additive());
                else return lhs;
            }
        }

        Expr additive() throws IOException {
            Expr lhs = multiplicative();
            while (true) {
                // A '-' here is subtraction, while a leading '-' is handled by unary, so 2 - -3
                // parses as 2 - (-3) = 5.
                if (take("+")) lhs = new Binary("+", lhs, multiplicative());
                else if (take("-")) lhs = new Binary("-", lhs, multiplicative());
                else return lhs;
            }
        }

        Expr multiplicative() throws IOException {
            Expr lhs = unary();
            while (true) {
                if (take("*")) lhs = new Binary("*", lhs, unary());
                else if (take("/")) lhs = new Binary("/", lhs, unary());
                else return lhs;
            }
        }

        Expr unary() throws IOException {
            // Prefix operators nest by recursion, so --2 is 2 and !!x reduces x to 0 or 1; a unary
            // + adds no node.
            if (take("-")) return new Unary('-', unary());
            if (take("+")) return unary();
            if (take("!")) return new Unary('!', unary());
            return primary();
        }

        Expr primary() throws IOException {
            skipSpace();
            if (at >= text.length()) throw new IOException("expression ends early: \"" + text + "\"");
            char c = text.charAt(at);
            if (c == '(') {
                at++;
                Expr inner = ternary();
                if (!take(")")) throw new IOException("missing ')' in \"" + text + "\"");
                return inner;
            }
            // Digits and dots are scanned greedily, and Float.parseFloat then checks the form, so
            // "1.2.3" or a lone "." is rejected as a bad number. One trailing f or F is skipped.
            if (Character.isDigit(c) || c == '.') {
                int start = at;
                while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
                String digits = text.substring(start, at);
                if (at < text.length() && (text.charAt(at) == 'f' || text.charAt(at) == 'F')) at++;
                try {
                    return new Const(Float.parseFloat(digits));
                } catch (NumberFormatException e) {
                    throw new IOException("bad number '" + digits + "' in \"" + text + "\"");
                }
            }
            // Dots are part of the name, so q.life_time arrives as one identifier; it is
            // lower-cased first, which makes Q.Life_Time match as well.
            if (Character.isLetter(c) || c == '_') {
                int start = at;
                while (at < text.length()
                        && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_' || text.charAt(at) == '.')) {
                    at++;
                }
                String name = text.substring(start, at).toLowerCase(Locale.ROOT);
                return identifier(name);
            }
            throw new IOException("unexpected '" + c + "' in \"" + text + "\"");
        }

        Expr identifier(String name) throws IOException {
            // Only the first dot splits the namespace from the member, so in math.a.b the member
            // is "a.b", which matches no function.
            int dot = name.indexOf('.');
            String space = dot < 0 ? name : name.substring(0, dot);
            String member = dot < 0 ? "" : name.substring(dot + 1);
            return switch (space) {
                case "math" -> {
                    // math.pi is a constant rather than a call, and it takes no parentheses.
                    if (member.equals("pi")) yield new Const((float) Math.PI);
                    for (String fn : FUNCTIONS) {
                        if (fn.equals(member)) yield new Call(fn, arguments());
                    }
                    throw new IOException("unknown function math." + member);
                }
                // The q and query prefixes share the same list of names.
                case "q", "query" -> {
                    for (int i = 0; i < QUERIES.length; i++) {
                        if (QUERIES[i].equals(member)) yield new Query(i);
                    }
                    throw new IOException("unknown query q." + member
                            + " (supported: " + String.join(", ", QUERIES) + ")");
                }
                // true and false become the constants 1 and 0.
                case "true" -> new Const(1);
                case "false" -> new Const(0);
                default -> throw new IOException("'" + name + "' is not supported: only numbers, math.* and q.* are");
            };
        }

        /**
         * Accepts an empty list or comma-separated ternaries. The argument count is not checked
         * here; Call.eval supplies 0 for missing ones.
         */
        Expr[] arguments() throws IOException {
            List<Expr> out = new ArrayList<>();
            if (!take("(")) throw new IOException("function without '(' in \"" + text + "\"");
            if (take(")")) return new Expr[0];
            do {
                out.add(ternary());
            } while (take(","));
            if (!take(")")) throw new IOException("missing ')' in \"" + text + "\"");
            return out.toArray(new Expr[0]);
        }
    }

    /**
     * These are the names identifier accepts after math.; a name without a case in Call.eval
     * evaluates to 0.
     */
    private static final String[] FUNCTIONS = {
            "sin", "cos", "asin", "acos", "atan", "atan2", "sqrt", "abs", "min", "max",
            "pow", "exp", "ln", "floor", "ceil", "round", "trunc", "mod", "lerp",
            "clamp", "hermite_blend", "random"
    };
}
