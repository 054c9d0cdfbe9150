/*
 * The page script engine (FormPage.getScript). A page's <s> element holds a program: functions and
 * global variables. The page's attribute scripts (open, close, run, ob, ol; an element's oc, ot, of,
 * udk1_s, udk2_s) are statements that call them. Built-in functions come from the built-ins
 * (PageBuiltins). A function this page does not define is looked up on the pages beneath it;
 * one that nobody defines does nothing, and a faulty script stops without harm to the page.
 * The language: see the README.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PageScript {
    private static final Value EMPTY = new StringValue("");

    private Vector program = new Vector();
    /** Function name -> Integer, the token index of its parameter list in program. */
    private final Hashtable functions = new Hashtable();
    private final Context globals = new Context(null);
    private PageBuiltins builtins;

    // State of the script being run; saved and restored around every run and call, because a
    // built-in (back, close) can run the page's close scripts while a script is running.
    private Vector tokens;
    private int pos;
    private Context context;
    private boolean skipping;
    /** The value of a return statement; non-null while a function returns. */
    private Value result;

    /** Runs the program: its function definitions and global variables. */
    public final void load(String text) {
        program = tokenize(text);
        execute(program, globals);
    }

    public final void setBuiltins(PageBuiltins builtins) {
        this.builtins = builtins;
    }

    /** Sets a global variable, such as "cmd". */
    public final void put(String name, StringValue value) {
        globals.declare(name, value);
    }

    /** Runs a script: statements separated by ';' (or by nothing). */
    public final void run(String script) {
        execute(tokenize(script), globals);
    }

    /** Runs an element's script (oc, ot, of). */
    public final void send(String script) {
        run(script);
    }

    /** Calls a function of this page's program, else a built-in, else one of the pages beneath. */
    final Value call(String name, Vector args) {
        Integer start = (Integer) functions.get(name);
        if (start != null) {
            return invoke(start.intValue(), args);
        }
        return builtins != null ? builtins.call(context, name, args) : EMPTY;
    }

    private void execute(Vector script, Context scope) {
        Vector savedTokens = tokens;
        int savedPos = pos;
        Context savedContext = context;
        boolean savedSkipping = skipping;
        Value savedResult = result;
        try {
            tokens = script;
            pos = 0;
            context = scope;
            skipping = false;
            result = null;
            while (pos < tokens.size()) {
                statement();
            }
        } catch (RuntimeException e) {
            // A faulty script stops here; the page goes on.
        } finally {
            tokens = savedTokens;
            pos = savedPos;
            context = savedContext;
            skipping = savedSkipping;
            result = savedResult;
        }
    }

    private Value invoke(int start, Vector args) {
        Vector savedTokens = tokens;
        int savedPos = pos;
        Context savedContext = context;
        boolean savedSkipping = skipping;
        Value savedResult = result;
        try {
            tokens = program;
            pos = start;
            context = new Context(globals);
            skipping = false;
            result = null;
            expect("(");
            for (int i = 0; !peek(")"); i++) {
                if (i > 0) {
                    expect(",");
                }
                // Missing arguments read as "".
                context.declare(next(), i < args.size() ? (Value) args.elementAt(i) : EMPTY);
            }
            pos++;
            statement();
            return result != null ? result : EMPTY;
        } finally {
            tokens = savedTokens;
            pos = savedPos;
            context = savedContext;
            skipping = savedSkipping;
            result = savedResult;
        }
    }

    private boolean active() {
        return !skipping && result == null;
    }

    private void statement() {
        boolean active = active();
        boolean wasSkipping = skipping;
        String token = next();
        if (token.equals("{")) {
            while (!peek("}")) {
                statement();
            }
            pos++;
        } else if (token.equals("function")) {
            String name = next();
            if (active && tokens == program) {
                functions.put(name, new Integer(pos));
            }
            // The parameters and the body are read without running them.
            skipping = true;
            expect("(");
            while (!next().equals(")")) {
            }
            statement();
            skipping = wasSkipping;
        } else if (token.equals("var")) {
            String name = next();
            Value value = EMPTY;
            if (peek("=")) {
                pos++;
                value = expression();
            }
            if (active) {
                context.declare(name, value);
            }
        } else if (token.equals("if")) {
            Value value = condition();
            boolean yes = active && truth(value);
            skipping = wasSkipping || !yes;
            statement();
            if (peek("else")) {
                pos++;
                skipping = wasSkipping || !active || yes;
                statement();
            }
            skipping = wasSkipping;
        } else if (token.equals("while")) {
            int start = pos;
            boolean yes;
            do {
                pos = start;
                Value value = condition();
                yes = active() && truth(value);
                skipping = wasSkipping || !yes;
                statement();
                skipping = wasSkipping;
            } while (yes);
        } else if (token.equals("return")) {
            Value value = EMPTY;
            if (pos < tokens.size() && !peek(";") && !peek("}")) {
                value = expression();
            }
            if (active) {
                result = value;
            }
        } else if (peek("=")) {
            pos++;
            Value value = expression();
            if (active) {
                context.assign(token, value);
            }
        } else {
            pos--;
            expression();
        }
        if (peek(";")) {
            pos++;
        }
    }

    private Value condition() {
        expect("(");
        Value value = expression();
        expect(")");
        return value;
    }

    private Value expression() {
        Value left = conjunction();
        while (peek("||")) {
            pos++;
            boolean wasSkipping = skipping;
            boolean yes = truth(left);
            skipping = wasSkipping || yes;
            Value right = conjunction();
            skipping = wasSkipping;
            left = new BooleanValue(yes || truth(right));
        }
        return left;
    }

    private Value conjunction() {
        Value left = comparison();
        while (peek("&&")) {
            pos++;
            boolean wasSkipping = skipping;
            boolean yes = truth(left);
            skipping = wasSkipping || !yes;
            Value right = comparison();
            skipping = wasSkipping;
            left = new BooleanValue(yes && truth(right));
        }
        return left;
    }

    private Value comparison() {
        Value left = sum();
        String op = pos < tokens.size() ? (String) tokens.elementAt(pos) : "";
        if (!(op.equals("==") || op.equals("!=") || op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">="))) {
            return left;
        }
        pos++;
        Value right = sum();
        if (op.equals("==")) {
            return new BooleanValue(left.text().equals(right.text()));
        }
        if (op.equals("!=")) {
            return new BooleanValue(!left.text().equals(right.text()));
        }
        int a = toInt(left);
        int b = toInt(right);
        return new BooleanValue(op.equals("<") ? a < b : op.equals(">") ? a > b : op.equals("<=") ? a <= b : a >= b);
    }

    private Value sum() {
        Value left = product();
        while (peek("+") || peek("-")) {
            boolean plus = next().equals("+");
            Value right = product();
            if (plus && !(left instanceof IntValue && right instanceof IntValue)) {
                // '+' joins text unless both sides are numbers.
                left = new StringValue(left.text() + right.text());
            } else {
                left = new IntValue(plus ? toInt(left) + toInt(right) : toInt(left) - toInt(right));
            }
        }
        return left;
    }

    private Value product() {
        Value left = unary();
        while (peek("*") || peek("/") || peek("%")) {
            char op = next().charAt(0);
            Value right = unary();
            if (!skipping) {
                int a = toInt(left);
                int b = toInt(right);
                left = new IntValue(op == '*' ? a * b : op == '/' ? a / b : a % b);
            }
        }
        return left;
    }

    private Value unary() {
        if (peek("!")) {
            pos++;
            return new BooleanValue(!truth(unary()));
        }
        if (peek("-")) {
            pos++;
            return new IntValue(-toInt(unary()));
        }
        return primary();
    }

    private Value primary() {
        String token = next();
        char first = token.charAt(0);
        if (token.equals("(")) {
            Value value = expression();
            expect(")");
            return value;
        }
        if (first == '"') {
            return new StringValue(token.substring(1));
        }
        if (first >= '0' && first <= '9') {
            return new IntValue(token);
        }
        if (token.equals("true") || token.equals("false")) {
            return new BooleanValue(token);
        }
        if (peek("(")) {
            pos++;
            Vector args = new Vector();
            while (!peek(")")) {
                if (args.size() > 0) {
                    expect(",");
                }
                args.addElement(expression());
            }
            pos++;
            return active() ? call(token, args) : EMPTY;
        }
        return context.get(token);
    }

    static boolean truth(Value value) {
        if (value instanceof BooleanValue) {
            return ((BooleanValue) value).booleanValue();
        }
        if (value instanceof IntValue) {
            return ((IntValue) value).intValue() != 0;
        }
        return value.text().length() > 0;
    }

    /** A number, true (1), false (0) or decimal text; other text counts as 0. */
    static int toInt(Value value) {
        if (value instanceof IntValue) {
            return ((IntValue) value).intValue();
        }
        if (value instanceof BooleanValue) {
            return ((BooleanValue) value).booleanValue() ? 1 : 0;
        }
        try {
            return Integer.parseInt(value.text().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean peek(String token) {
        return pos < tokens.size() && token.equals(tokens.elementAt(pos));
    }

    private String next() {
        // Reading past the end throws, which ends the script.
        return (String) tokens.elementAt(pos++);
    }

    private void expect(String token) {
        if (!next().equals(token)) {
            throw new IllegalArgumentException(token);
        }
    }

    /**
     * Splits a script into tokens: names and numbers, string literals in '...' or "..." (kept with
     * a leading '"'), the operators == != <= >= && || and single characters. "//" starts a comment.
     */
    private static Vector tokenize(String text) {
        Vector out = new Vector();
        int length = text == null ? 0 : text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            int start = i++;
            if (c <= ' ') {
                continue;
            }
            if (c == '/' && i < length && text.charAt(i) == '/') {
                while (i < length && text.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                StringBuffer literal = new StringBuffer("\"");
                for (; i < length && text.charAt(i) != c; i++) {
                    char d = text.charAt(i);
                    if (d == '\\' && i + 1 < length) {
                        d = text.charAt(++i);
                        if (d == 'n') {
                            d = '\n';
                        }
                    }
                    literal.append(d);
                }
                i++;
                out.addElement(literal.toString());
                continue;
            }
            if (isWordChar(c)) {
                while (i < length && isWordChar(text.charAt(i))) {
                    i++;
                }
            } else if (i < length && (text.charAt(i) == '=' && "=!<>".indexOf(c) >= 0 || text.charAt(i) == c && (c == '&' || c == '|'))) {
                i++;
            }
            out.addElement(text.substring(start, i));
        }
        return out;
    }

    private static boolean isWordChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '$' || c >= 128;
    }
}
