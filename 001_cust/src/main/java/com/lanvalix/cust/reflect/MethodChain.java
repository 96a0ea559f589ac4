package com.lanvalix.cust.reflect;

import com.lanvalix.cust.io.JavaEncoding;

import java.util.ArrayList;
import java.util.List;

/**
 * A MethodChain allows Method chaining during reflective operation.
 *
 */
public class MethodChain {

    /**
     * Identifies the end of a block of code.
     * <p>
     * Recognized delimiters are curly braces, square brackets and parentheses. String literals are
     * recognized and skipped as well. String literals are not delimited with apostrophes.
     *
     * @param code
     * @param start where to start indexing for the delimiter
     * @param delim a valid end delimiter
     * @return the index of the matching end delimiter in a string of code, or -1 if none is found
     */
    public static int findEnd(String code, int start, char delim) {

        switch (delim) {
            case '}':
            case ']':
            case ')':
                break;

            default:
                throw new IllegalArgumentException("Unsupported closing character: " + delim);
        }

        int depth = 0;
        for (; start < code.length(); start++) {
            char c = code.charAt(start);

            if (c == delim && depth == 0) {
                return start;
            }
            if (delim == '}' && c == '{') {
                depth++;
            } else {
                if (delim == '}' && c == '}') {
                    depth--;
                }
            }
            if (delim == ')' && c == '(') {
                depth++;
            } else {
                if (delim == ')' && c == ')') {
                    depth--;
                }
            }
            if (delim == ']' && c == '[') {
                depth++;
            } else {
                if (delim == ']' && c == ']') {
                    depth--;
                }
            }

            if (c == '"') {
                for (int i = start + 1;; i = JavaEncoding.decode(code, i, null)) {
                    if (!"\"".equals(code.substring(i, JavaEncoding.decode(code, i, null)))) {
                        continue;
                    }
                    start = i;
                    break;
                }
            }
        }

        return -1;
    }

    protected final List<MethodChainElement> elements = new ArrayList<>();

    protected final String callerName;

    /**
     * Constructs a MethodChain from source code.
     *
     * @param code
     */
    public MethodChain(String code) {
        int a;
        int b;

        a = code.indexOf('.');
        b = code.indexOf('(');

        if (a == -1 && b == -1) {
            // just a caller - needs to be resolved later
            callerName = code;
            code = "";

        } else if (a != -1 && a < b) {
            // starts with a caller - needs to be resolved later
            callerName = code.substring(0, a);
            code = code.substring(a + 1);

        } else {
            // cannot explicitly set a starting reflection class at runtime, only as cast
            callerName = null;
        }

        if (code.length() > 0) {
            a = 0;
            do {
                b = code.indexOf('(', a);
                String op;
                int i;

                i = findEnd(code, b + 1, ')');

                /*
                 * This is a hack for analyzing wrapped method strings better.
                 */
                op = code.substring(a, b);
                while (op.startsWith(")") || op.startsWith(".")) {
                    op = op.substring(1);
                }

                String parms = code.substring(b + 1, i);

                MethodChainElement newElement = new MethodChainElement(op, parms);

                elements.add(newElement);

                a = i;
            } while (a + 1 < code.length() && code.charAt(a + 1) == '.');
        }
    }

    public void add(MethodChainElement newElement) {
        if (newElement == null) {
            throw new NullPointerException();
        }

        elements.add(newElement);
    }

    public List<MethodChainElement> getElements() {
        return new ArrayList<>(elements);
    }

    public String getCallerName() {
        return callerName;
    }

    /**
     * Realizes the method chain from the top down.
     *
     * @param callerType
     * @return the return type of the final element in the chain, or null if any element could not
     *         be resolved.
     *
     * @see java.lang.reflect.Method#getReturnType()
     */
    public Class realize(Class callerType) {
        Class type = callerType;

        for (int i = 0; i < elements.size(); i++) {
            if (type == null) {
                break;
            }
            type = elements.get(i).realize(type);
        }

        return type;
    }

    /**
     * Returns the source code associated with this MethodChain.
     *
     * @return a String
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (callerName != null) {
            sb.append(callerName);
            sb.append('.');
        }

        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(elements.get(i).toString());
        }

        return sb.toString();
    }

}
