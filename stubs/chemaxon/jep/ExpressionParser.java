/*
 * Stand-in for the outside chemistry toolkit: parser and evaluator of the small
 * chemical terms language that Evaluator describes. A character that starts no
 * token gives TokenMgrError; bad syntax, unknown names and type errors give
 * ParseException.
 */
package chemaxon.jep;

import chemaxon.nfunk.jep.ParseException;
import chemaxon.nfunk.jep.TokenMgrError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits the text into number, name, quoted-string and operator tokens, each with its 1-based
 * column, then parses them by recursive descent from || down to primaries. Parsing builds a tree
 * of lambda nodes that only run when evaluate is called with a MolFunctions.Data. A function name
 * followed by "(" is looked up in MolFunctions and its argument count is checked at parse time.
 * The product of each licensed function is recorded so that ChemJEP can check the licence before
 * any evaluation. Integer operands stay Integer for +, - and *, but / always gives a Double, so
 * 7/2 gives 3.5. Booleans count as 1 and 0 in arithmetic, and strings can only be compared, with
 * == or !=, against other strings.
 */
final class ExpressionParser {

    private interface Node {
        Object eval(MolFunctions.Data data) throws ParseException;
    }

    private enum Kind { NUMBER, STRING, NAME, OPERATOR, END }

    private static final class Token {
        final Kind kind;
        final String text;
        final int column;

        Token(Kind kind, String text, int column) {
            this.kind = kind;
            this.text = text;
            this.column = column;
        }
    }

    private static final String[] OPERATORS = {
        "&&", "||", "==", "!=", "<=", ">=", "<", ">", "+", "-", "*", "/", "(", ")", ",", "!"
    };

    private final List<Token> tokens;
    private int next;
    private final Set<String> products = new LinkedHashSet<>();
    private final Node root;

    /** An empty (or blank) expression is valid and has no value: it evaluates to null. */
    ExpressionParser(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No expression");
        }
        tokens = tokenize(text);
        if (peek().kind == Kind.END) {
            root = d -> null;
            return;
        }
        root = parseOr();
        if (peek().kind != Kind.END) {
            throw unexpected(peek());
        }
    }

    /** Licensed products whose plugin functions the expression calls. */
    Set<String> getProducts() {
        return Collections.unmodifiableSet(products);
    }

    Object evaluate(MolFunctions.Data data) throws ParseException {
        return root.eval(data);
    }

    // tokens

    private static List<Token> tokenize(String text) {
        List<Token> list = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < text.length() && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < text.length() && Character.isDigit(text.charAt(j))) {
                        i = j;
                        while (i < text.length() && Character.isDigit(text.charAt(i))) {
                            i++;
                        }
                    }
                }
                list.add(new Token(Kind.NUMBER, text.substring(start, i), start + 1));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                list.add(new Token(Kind.NAME, text.substring(start, i), start + 1));
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new TokenMgrError("Lexical error at column " + (start + 1) + ": unterminated string");
                }
                list.add(new Token(Kind.STRING, text.substring(i + 1, end), start + 1));
                i = end + 1;
            } else {
                String op = null;
                for (String o : OPERATORS) {
                    if (text.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw new TokenMgrError("Lexical error at column " + (start + 1) + ": unexpected character '" + c + "'");
                }
                list.add(new Token(Kind.OPERATOR, op, start + 1));
                i += op.length();
            }
        }
        list.add(new Token(Kind.END, "", text.length() + 1));
        return list;
    }

    private Token peek() {
        return tokens.get(next);
    }

    private boolean accept(String operator) {
        Token t = peek();
        if (t.kind == Kind.OPERATOR && t.text.equals(operator)) {
            next++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        Token t = peek();
        if (t.kind == Kind.NAME && t.text.equalsIgnoreCase(word)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String operator) throws ParseException {
        if (!accept(operator)) {
            throw unexpected(peek());
        }
    }

    private static ParseException unexpected(Token t) {
        if (t.kind == Kind.END) {
            return new ParseException("Unexpected end of expression");
        }
        return new ParseException("Unexpected \"" + t.text + "\" at column " + t.column);
    }

    // grammar: or > and > comparison > additive > multiplicative > unary > primary

    private Node parseOr() throws ParseException {
        Node left = parseAnd();
        while (accept("||") || acceptWord("or")) {
            Node l = left;
            Node r = parseAnd();
            left = d -> truth(l.eval(d), "||") || truth(r.eval(d), "||");
        }
        return left;
    }

    private Node parseAnd() throws ParseException {
        Node left = parseComparison();
        while (accept("&&") || acceptWord("and")) {
            Node l = left;
            Node r = parseComparison();
            left = d -> truth(l.eval(d), "&&") && truth(r.eval(d), "&&");
        }
        return left;
    }

    private Node parseComparison() throws ParseException {
        Node left = parseAdditive();
        while (true) {
            String op = null;
            for (String o : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
                if (accept(o)) {
                    op = o;
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            Node l = left;
            Node r = parseAdditive();
            String cmp = op;
            left = d -> compare(cmp, l.eval(d), r.eval(d));
        }
    }

    private Node parseAdditive() throws ParseException {
        Node left = parseMultiplicative();
        while (true) {
            String op = accept("+") ? "+" : accept("-") ? "-" : null;
            if (op == null) {
                return left;
            }
            Node l = left;
            Node r = parseMultiplicative();
            left = d -> arithmetic(op, l.eval(d), r.eval(d));
        }
    }

    private Node parseMultiplicative() throws ParseException {
        Node left = parseUnary();
        while (true) {
            String op = accept("*") ? "*" : accept("/") ? "/" : null;
            if (op == null) {
                return left;
            }
            Node l = left;
            Node r = parseUnary();
            left = d -> arithmetic(op, l.eval(d), r.eval(d));
        }
    }

    private Node parseUnary() throws ParseException {
        if (accept("-")) {
            Node operand = parseUnary();
            return d -> arithmetic("-", 0, operand.eval(d));
        }
        if (accept("+")) {
            Node operand = parseUnary();
            return d -> number(operand.eval(d), "+");
        }
        if (accept("!")) {
            Node operand = parseUnary();
            return d -> !truth(operand.eval(d), "!");
        }
        return parsePrimary();
    }

    private Node parsePrimary() throws ParseException {
        Token t = peek();
        switch (t.kind) {
            case NUMBER: {
                next++;
                Object value = parseNumber(t);
                return d -> value;
            }
            case STRING:
                next++;
                return d -> t.text;
            case NAME:
                next++;
                if (accept("(")) {
                    return parseCall(t);
                }
                if (t.text.equalsIgnoreCase("true") || t.text.equalsIgnoreCase("false")) {
                    Boolean value = Boolean.valueOf(t.text.equalsIgnoreCase("true"));
                    return d -> value;
                }
                throw new ParseException("Unknown name \"" + t.text + "\" at column " + t.column);
            case OPERATOR:
                if (accept("(")) {
                    Node inner = parseOr();
                    expect(")");
                    return inner;
                }
                throw unexpected(t);
            default:
                throw unexpected(t);
        }
    }

    private static Object parseNumber(Token t) throws ParseException {
        try {
            if (t.text.matches("[0-9]+")) {
                return Integer.valueOf(t.text);
            }
            return Double.valueOf(t.text);
        } catch (NumberFormatException ex) {
            throw new ParseException("Invalid number \"" + t.text + "\" at column " + t.column);
        }
    }

    private Node parseCall(Token name) throws ParseException {
        MolFunctions.Function f = MolFunctions.find(name.text);
        if (f == null) {
            throw new ParseException("Unknown function \"" + name.text + "\" at column " + name.column);
        }
        List<Node> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(parseOr());
            } while (accept(","));
            expect(")");
        }
        if (args.size() < f.minArgs || args.size() > f.maxArgs) {
            String expected = f.minArgs == f.maxArgs ? String.valueOf(f.minArgs) : f.minArgs + " to " + f.maxArgs;
            throw new ParseException("Function " + f.name + " takes " + expected + " arguments, not " + args.size());
        }
        if (f.product != null) {
            products.add(f.product);
        }
        return d -> {
            double[] values = new double[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = number(args.get(i).eval(d), f.name).doubleValue();
            }
            return f.compute(d, values);
        };
    }

    // values: Integer and Double numbers, Boolean, String

    private static boolean truth(Object value, String op) throws ParseException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        throw new ParseException("Operator " + op + " needs boolean operands, not " + typeName(value));
    }

    /** Booleans count as 1 and 0, so conditions can be added up. */
    private static Number number(Object value, String op) throws ParseException {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Integer || value instanceof Double) {
            return (Number) value;
        }
        throw new ParseException(op + " needs numbers, not " + typeName(value));
    }

    private static Object arithmetic(String op, Object a, Object b) throws ParseException {
        Number x = number(a, "Operator " + op);
        Number y = number(b, "Operator " + op);
        if (x instanceof Integer && y instanceof Integer && !op.equals("/")) {
            int i = x.intValue();
            int j = y.intValue();
            return op.equals("+") ? i + j : op.equals("-") ? i - j : i * j;
        }
        double u = x.doubleValue();
        double v = y.doubleValue();
        switch (op) {
            case "+": return u + v;
            case "-": return u - v;
            case "*": return u * v;
            default: return u / v;
        }
    }

    private static Boolean compare(String op, Object a, Object b) throws ParseException {
        if (op.equals("==") || op.equals("!=")) {
            boolean equal;
            if (a instanceof String || b instanceof String) {
                if (!(a instanceof String && b instanceof String)) {
                    throw new ParseException("Cannot compare " + typeName(a) + " with " + typeName(b));
                }
                equal = a.equals(b);
            } else {
                equal = number(a, "Operator " + op).doubleValue() == number(b, "Operator " + op).doubleValue();
            }
            return op.equals("==") == equal;
        }
        double u = number(a, "Operator " + op).doubleValue();
        double v = number(b, "Operator " + op).doubleValue();
        switch (op) {
            case "<": return u < v;
            case "<=": return u <= v;
            case ">": return u > v;
            default: return u >= v;
        }
    }

    private static String typeName(Object value) {
        return value == null ? "nothing" : value.getClass().getSimpleName();
    }

}
