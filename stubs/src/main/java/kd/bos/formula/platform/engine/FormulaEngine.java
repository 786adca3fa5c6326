/*
 * Stand-in for the platform's formula engine (formula platform), handing on to Apache Commons JEXL
 * like kd.bos.formula.FormulaEngine, with its decimal arithmetic and standard functions. Registered
 * function objects add functions that a formula calls by name (ahead of the standard ones). A
 * variable's dotted path reads the fields of the object bound to its first name, through
 * references and entries; a path through entries gives the rows' values as a list, or the value
 * itself when there is one row. A decimal result comes back without trailing zeros.
 */
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.internal.introspection.Uberspect;
import org.apache.commons.jexl3.introspection.JexlMethod;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.apache.commons.jexl3.introspection.JexlUberspect;
import org.apache.commons.logging.LogFactory;

import kd.bos.formula.excel.FormulaException;
import kd.bos.standin.Values;

public class FormulaEngine {
    private static final List<Object> FUNCTIONS = new CopyOnWriteArrayList<>();
    private static final kd.bos.formula.FormulaEngine.Functions STANDARD = new kd.bos.formula.FormulaEngine.Functions();
    private static final JexlEngine ENGINE;

    static {
        Map<String, Object> ns = new HashMap<>();
        ns.put(null, STANDARD);
        ENGINE = new JexlBuilder().namespaces(ns).arithmetic(new kd.bos.formula.FormulaEngine.DecimalArithmetic())
                .strict(true).silent(false).uberspect(new FunctionsUberspect()).create();
    }

    /** Adds the public methods of the object as formula functions (once per class). */
    public static void registerFunctions(Object functions) {
        for (Object f : FUNCTIONS) {
            if (f.getClass() == functions.getClass()) {
                return;
            }
        }
        FUNCTIONS.add(functions);
    }

    public static Object runFormula(String formula, Map<String, Object> values) {
        try {
            JexlScript script = ENGINE.createScript(formula);
            MapContext context = new MapContext();
            for (List<String> path : script.getVariables()) {
                Object root = values.get(path.get(0));
                if (root == null) {
                    continue;
                }
                Object value = path.size() == 1 ? root
                        : Values.path(root, String.join(".", path.subList(1, path.size())));
                if (value instanceof List && ((List<?>) value).size() == 1) {
                    value = ((List<?>) value).get(0);
                }
                context.set(String.join(".", path), value);
            }
            Object result = script.execute(context);
            return result instanceof BigDecimal
                    ? new BigDecimal(((BigDecimal) result).stripTrailingZeros().toPlainString()) : result;
        } catch (JexlException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    /** Looks a function up in the registered objects first, then in the standard functions. */
    private static final class FunctionsUberspect extends Uberspect {
        FunctionsUberspect() {
            super(LogFactory.getLog(JexlEngine.class), JexlUberspect.JEXL_STRATEGY, JexlPermissions.UNRESTRICTED);
        }

        @Override
        public JexlMethod getMethod(Object obj, String method, Object... args) {
            if (obj == STANDARD) {
                for (Object f : FUNCTIONS) {
                    JexlMethod found = super.getMethod(f, method, args);
                    if (found != null) {
                        return bind(found, f);
                    }
                }
            }
            return super.getMethod(obj, method, args);
        }

        private static JexlMethod bind(JexlMethod m, Object target) {
            return new JexlMethod() {
                public Object invoke(Object obj, Object... params) throws Exception {
                    return m.invoke(target, params);
                }

                public Object tryInvoke(String name, Object obj, Object... params) {
                    return m.tryInvoke(name, target, params);
                }

                public boolean tryFailed(Object rval) {
                    return m.tryFailed(rval);
                }

                public boolean isCacheable() {
                    return false;
                }

                public Class<?> getReturnType() {
                    return m.getReturnType();
                }
            };
        }
    }
}
