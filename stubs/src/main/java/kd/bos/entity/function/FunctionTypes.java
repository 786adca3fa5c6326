/*
 * Stand-in for the platform's catalogue of formula functions: its groups and functions, held in
 * the order of their ids and shown in the order of their seq (one numbering for all functions).
 * Each call of getCommonFuncs gives fresh lists that the caller may filter and sort.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes f = new FunctionTypes();
        f.group("Common", "常用", 1, true, new String[][] {
            {"IF", "101", "IF(condition, value1, value2)", "Object", "条件", "条件成立返回值1，否则返回值2。"}});
        f.group("DateTime", "日期", 4, true, new String[][] {
            {"NOW", "401", "NOW()", "Date", "当前时间", "返回当前日期时间。"}});
        f.group("Logic", "逻辑", 7, false, new String[][] {
            {"AND", "701", "AND(condition[])", "Boolean", "与", "所有条件成立时返回true。"}});
        f.group("Math", "数学", 2, true, new String[][] {
            {"ABS", "202", "ABS(num)", "Number", "绝对值", "返回数值的绝对值。\\n示例：ABS(-2) = 2"},
            {"ROUND", "201", "ROUND(num, digits)", "Number", "四舍五入", "按指定位数四舍五入。"}});
        f.group("NullJudge", "空值判断", 6, true, new String[][] {
            {"ISNULL", "601", "ISNULL(value)", "Boolean", "是否为空", "值为空时返回true。"}});
        f.group("Set", "集合", 5, true, new String[][] {
            {"avg", "504", "avg(number[])", "Number", "平均值", "返回参数的平均值。"},
            {"count", "505", "count(object[])", "Number", "计数", "返回参数的个数。"},
            {"max", "503", "max(number[])", "Number", "最大值", "返回参数中的最大值。"},
            {"min", "502", "min(number[])", "Number", "最小值", "返回参数中的最小值。"},
            {"sum", "501", "sum(number[])", "Number", "求和", "返回参数之和。\\n示例：sum(1,2,3) = 6"}});
        f.group("String", "文本", 3, true, new String[][] {
            {"LEN", "301", "LEN(text)", "Number", "长度", "返回文本的字符数。"}});
        return f;
    }

    /** A group and its functions (rows: id, seq, def, return type, name, description). */
    private void group(String id, String name, int seq, boolean visible, String[][] funcs) {
        functionGroups.add(new FunctionGroup(id, name, seq, visible));
        for (String[] r : funcs) {
            functionTypes.add(new FunctionType(r[0], id, Integer.parseInt(r[1]), r[2], r[3], r[4], r[5]));
        }
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }
}
