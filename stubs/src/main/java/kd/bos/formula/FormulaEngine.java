/*
 * Stand-in for the platform's formula engine, handing on to Apache Commons JEXL: formulas use
 * + - * / ( ), numbers, variables and the functions ABS, sum, min, max and avg (either case);
 * division is decimal.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final JexlEngine ENGINE = engine(new HashMap<>());

    /** Builds an engine whose unqualified functions are those of Functions and of the given objects. */
    public static JexlEngine engine(Map<String, Object> namespaces) {
        Map<String, Object> ns = new HashMap<>(namespaces);
        ns.putIfAbsent(null, new Functions());
        return new JexlBuilder().namespaces(ns).arithmetic(new DecimalArithmetic()).strict(true).silent(false)
                .permissions(JexlPermissions.UNRESTRICTED).create();
    }

    /** The variables a formula reads; a formula that does not parse throws FormulaException. */
    public static String[] extractVariables(String expression) {
        Set<String> names = new LinkedHashSet<>();
        for (List<String> path : parse(ENGINE, expression).getVariables()) {
            names.add(String.join(".", path));
        }
        return names.toArray(new String[0]);
    }

    public static Object execExcelFormula(String expression, Map<String, Object> values) {
        return run(ENGINE, expression, values);
    }

    public static Object run(JexlEngine engine, String expression, Map<String, Object> values) {
        JexlScript script = parse(engine, expression);
        try {
            return script.execute(new MapContext(new HashMap<>(values)));
        } catch (JexlException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    private static JexlScript parse(JexlEngine engine, String expression) {
        try {
            return engine.createScript(expression);
        } catch (JexlException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    /** Numbers as BigDecimal, division to 34 digits. */
    public static class DecimalArithmetic extends JexlArithmetic {
        public DecimalArithmetic() {
            super(true, MathContext.DECIMAL128, 10);
        }

        @Override
        public Object divide(Object left, Object right) {
            return toBigDecimal(left).divide(toBigDecimal(right), MathContext.DECIMAL128);
        }
    }

    /** The functions a formula may call. */
    public static class Functions {
        private static List<BigDecimal> values(Object... args) {
            List<BigDecimal> list = new ArrayList<>();
            for (Object a : args) {
                if (a instanceof Iterable) {
                    for (Object o : (Iterable<?>) a) {
                        list.add(new BigDecimal(o.toString()));
                    }
                } else {
                    list.add(new BigDecimal(a.toString()));
                }
            }
            return list;
        }

        public BigDecimal ABS(Object value) {
            return new BigDecimal(value.toString()).abs();
        }

        public BigDecimal abs(Object value) {
            return ABS(value);
        }

        public BigDecimal sum(Object... args) {
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal v : values(args)) {
                total = total.add(v);
            }
            return total;
        }

        public BigDecimal SUM(Object... args) {
            return sum(args);
        }

        public BigDecimal min(Object... args) {
            BigDecimal m = null;
            for (BigDecimal v : values(args)) {
                m = m == null || v.compareTo(m) < 0 ? v : m;
            }
            return m;
        }

        public BigDecimal MIN(Object... args) {
            return min(args);
        }

        public BigDecimal max(Object... args) {
            BigDecimal m = null;
            for (BigDecimal v : values(args)) {
                m = m == null || v.compareTo(m) > 0 ? v : m;
            }
            return m;
        }

        public BigDecimal MAX(Object... args) {
            return max(args);
        }

        public BigDecimal avg(Object... args) {
            List<BigDecimal> list = values(args);
            return list.isEmpty() ? null : sum(args).divide(BigDecimal.valueOf(list.size()), MathContext.DECIMAL128);
        }

        public BigDecimal AVG(Object... args) {
            return avg(args);
        }
    }
}
