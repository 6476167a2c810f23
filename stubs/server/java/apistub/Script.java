/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * Script: the part of the API's execute language that the program sends: statements separated by
 * ';' (var x = ...; x = ...; return ...;), object and array literals, strings, numbers, true, false,
 * null, API.<group>.<method>({...}) calls run by the same Methods as /method/, property access
 * (.items, [0], .length, @.field), + - * / %, comparisons, && || !. A call that fails gives false and an
 * entry in execute_errors, as the API does.
 */
package apistub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Script {
    private final String src;
    private final Methods.Call call;
    private final Map<String, Object> vars = new HashMap<>();
    private int pos;
    /** set while parsing the side of && or || that is not evaluated: no calls are made */
    private boolean skip;

    private Script(String src, Methods.Call call) {
        this.src = src;
        this.call = call;
    }

    /** runs code as call's user; the value of its return, or null without one */
    static Object run(String code, Methods.Call call) throws Exception {
        return new Script(code, call).program();
    }

    private Object program() throws Exception {
        while (true) {
            ws();
            if (pos >= src.length()) return null;
            if (eat(";")) continue;
            if (word("return")) return expr();
            if (word("var")) {
                String name = ident();
                expect("=");
                vars.put(name, expr());
            } else {
                int start = pos;
                String name = Character.isJavaIdentifierStart(peek()) ? ident() : null;
                ws();
                if (name != null && peek() == '=' && pos + 1 < src.length() && src.charAt(pos + 1) != '=') {
                    pos++;
                    vars.put(name, expr());
                } else {
                    pos = start;
                    expr();
                }
            }
            ws();
            if (pos < src.length() && !eat(";")) throw compile("';' expected");
        }
    }

    // ---- expressions, lowest precedence first ----

    private Object expr() throws Exception {
        Object v = and();
        while (eat("||")) {
            boolean was = skip;
            skip |= truthy(v);
            Object r = and();
            skip = was;
            if (!truthy(v)) v = r;
        }
        return v;
    }

    private Object and() throws Exception {
        Object v = equality();
        while (eat("&&")) {
            boolean was = skip;
            skip |= !truthy(v);
            Object r = equality();
            skip = was;
            if (truthy(v)) v = r;
        }
        return v;
    }

    private Object equality() throws Exception {
        Object v = relation();
        while (true) {
            if (eat("==")) v = same(v, relation());
            else if (eat("!=")) v = !same(v, relation());
            else return v;
        }
    }

    private Object relation() throws Exception {
        Object v = sum();
        while (true) {
            String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("<") ? "<" : eat(">") ? ">" : null;
            if (op == null) return v;
            double a = num(v), b = num(sum());
            v = op.equals("<") ? a < b : op.equals(">") ? a > b : op.equals("<=") ? a <= b : a >= b;
        }
    }

    private Object sum() throws Exception {
        Object v = product();
        while (true) {
            if (eat("+")) {
                Object r = product();
                v = v instanceof String || r instanceof String ? text(v) + text(r) : number(num(v) + num(r));
            } else if (eat("-")) v = number(num(v) - num(product()));
            else return v;
        }
    }

    private Object product() throws Exception {
        Object v = unary();
        while (true) {
            if (eat("*")) v = number(num(v) * num(unary()));
            else if (eat("/")) v = number(num(v) / num(unary()));
            else if (eat("%")) v = number(num(v) % num(unary()));
            else return v;
        }
    }

    private Object unary() throws Exception {
        if (eat("!")) return !truthy(unary());
        if (eat("-")) return number(-num(unary()));
        return postfix(primary());
    }

    private Object postfix(Object v) throws Exception {
        while (true) {
            if (eat("@.")) {
                String name = ident();
                JSONArray r = new JSONArray();
                for (int i = 0; v instanceof JSONArray && i < ((JSONArray) v).length(); i++) r.put(member(((JSONArray) v).opt(i), name));
                v = r;
            } else if (eat(".")) v = member(v, ident());
            else if (eat("[")) {
                Object key = expr();
                expect("]");
                v = key instanceof Number && v instanceof JSONArray ? ((JSONArray) v).opt(((Number) key).intValue()) : member(v, text(key));
            } else return v;
        }
    }

    private Object member(Object v, String name) {
        if (v instanceof JSONObject) return ((JSONObject) v).opt(name);
        if (name.equals("length") && v instanceof JSONArray) return (long) ((JSONArray) v).length();
        if (name.equals("length") && v instanceof String) return (long) ((String) v).length();
        return null;
    }

    private Object primary() throws Exception {
        ws();
        char c = peek();
        if (c == '"' || c == '\'') return string();
        if (Character.isDigit(c)) return numberLiteral();
        if (eat("(")) {
            Object v = expr();
            expect(")");
            return v;
        }
        if (eat("{")) {
            JSONObject o = new JSONObject();
            while (!eat("}")) {
                ws();
                String key = peek() == '"' || peek() == '\'' ? string() : Character.isDigit(peek()) ? text(numberLiteral()) : ident();
                expect(":");
                o.put(key, json(expr()));
                if (!eat(",")) {
                    expect("}");
                    break;
                }
            }
            return o;
        }
        if (eat("[")) {
            JSONArray a = new JSONArray();
            while (!eat("]")) {
                a.put(json(expr()));
                if (!eat(",")) {
                    expect("]");
                    break;
                }
            }
            return a;
        }
        if (!Character.isJavaIdentifierStart(c)) throw compile("unexpected " + (pos < src.length() ? "'" + c + "'" : "end"));
        String name = ident();
        switch (name) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
            case "API": return apiCall();
            default:
                if (!vars.containsKey(name) && !skip) throw new ApiException(13, "Runtime error occurred during code invocation: " + name + " is not defined");
                return vars.get(name);
        }
    }

    /** API.<group>.<method>({params}): the method's answer, or false with an execute_errors entry */
    private Object apiCall() throws Exception {
        StringBuilder method = new StringBuilder();
        while (eat(".")) method.append(method.length() == 0 ? "" : ".").append(ident());
        expect("(");
        Object arg = peekIs(")") ? null : expr();
        expect(")");
        if (skip) return null;
        Map<String, String> params = new LinkedHashMap<>();
        if (arg instanceof JSONObject) {
            JSONArray names = ((JSONObject) arg).names();
            for (int i = 0; names != null && i < names.length(); i++) {
                Object v = ((JSONObject) arg).get(names.getString(i));
                if (v != JSONObject.NULL) params.put(names.getString(i), param(v));
            }
        }
        try {
            return Methods.call(call.s, call.me, method.toString(), params, call.errors);
        } catch (ApiException e) {
            call.errors.put(Store.obj("method", method.toString(), "error_code", e.code, "error_msg", e.getMessage()));
            return false;
        }
    }

    /** a value as a method parameter: arrays are joined with commas, booleans are 1 or 0 */
    private static String param(Object v) throws JSONException {
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((JSONArray) v).length(); i++) sb.append(i == 0 ? "" : ",").append(param(((JSONArray) v).get(i)));
            return sb.toString();
        }
        return text(v);
    }

    // ---- values ----

    static Object json(Object v) {
        return v == null ? JSONObject.NULL : v;
    }

    private static boolean truthy(Object v) {
        if (v == null || v == JSONObject.NULL || Boolean.FALSE.equals(v)) return false;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return !"".equals(v);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return text(a).equals(text(b));
    }

    private double num(Object v) throws ApiException {
        if (skip) return 0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try {
            return Double.parseDouble(text(v));
        } catch (NumberFormatException e) {
            throw new ApiException(13, "Runtime error occurred during code invocation: not a number: " + text(v));
        }
    }

    private static Object number(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : d;
    }

    private static String text(Object v) {
        if (v == null) return "null";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    // ---- lexing ----

    private ApiException compile(String what) {
        return new ApiException(12, "Unable to compile code: " + what + " at " + pos);
    }

    private void ws() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < src.length() ? src.charAt(pos) : '\0';
    }

    private boolean peekIs(String s) {
        ws();
        return src.startsWith(s, pos);
    }

    private boolean eat(String s) {
        if (!peekIs(s)) return false;
        pos += s.length();
        return true;
    }

    private void expect(String s) throws ApiException {
        if (!eat(s)) throw compile("'" + s + "' expected");
    }

    private boolean word(String w) {
        ws();
        int end = pos + w.length();
        if (!src.startsWith(w, pos) || end < src.length() && Character.isJavaIdentifierPart(src.charAt(end))) return false;
        pos = end;
        return true;
    }

    private String ident() throws ApiException {
        ws();
        int start = pos;
        if (pos < src.length() && Character.isJavaIdentifierStart(src.charAt(pos))) pos++;
        while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos))) pos++;
        if (start == pos) throw compile("name expected");
        return src.substring(start, pos);
    }

    private Object numberLiteral() {
        int start = pos;
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
        String n = src.substring(start, pos);
        return n.contains(".") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
    }

    private String string() throws ApiException {
        char quote = src.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < src.length() && src.charAt(pos) != quote) {
            char c = src.charAt(pos++);
            if (c == '\\' && pos < src.length()) {
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'u':
                        if (pos + 4 > src.length()) throw compile("bad escape");
                        c = (char) Integer.parseInt(src.substring(pos, pos + 4), 16);
                        pos += 4;
                        break;
                    default: c = e;
                }
            }
            sb.append(c);
        }
        if (pos >= src.length()) throw compile("unterminated string");
        pos++;
        return sb.toString();
    }
}
