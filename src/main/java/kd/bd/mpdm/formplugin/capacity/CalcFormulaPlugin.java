/*
 * Drives a dialog in which the user builds a calculation formula from display names, operator
 * buttons and function templates, and hands back both the typed expression and a key-based
 * formula. On creation it reads the target, the starting expression and an optional map of keys to
 * display names from the show parameters, fills a function tree and, when that map is present, a
 * tree of its display names. Buttons, double clicks and search all edit or navigate through the
 * model's formula field, inserting text at the caret position read from the client view state and
 * then moving the caret past the insert. The page cache holds the flat list of function nodes as
 * JSON for search, and the id of the function whose details are shown. On OK the expression is
 * split into tokens, display names are mapped back to their keys, the result is checked by the
 * formula engine and returned to the parent as a two-element array before the view closes.
 */
package kd.bd.mpdm.formplugin.capacity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.CapacityUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;

public class CalcFormulaPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener {
    /**
     * Id of the root node in both trees; search treats focus on it like no focus at all.
     */
    private static final String ROOTID = "root";
    /**
     * Prefix of group node ids; the Set and Math checks in initFuncTree compare against ids built
     * with it.
     */
    private static final String PRE_GROUP = "group_";
    /**
     * Prefix of function node ids; every cached search node carries it, so cutting off its length
     * yields the bare function id.
     */
    private static final String PRE_FUNC = "func_";

    private static final String KEY_OPERATOR_PANEL = "operator_panel";// 按钮面板
    private static final String KEY_SEARCH = "searchap";// 搜索
    private static final String KEY_TARGET = "target";// 目标
    private static final String KEY_FUNCTREE = "functree";// 函数树
    private static final String KEY_ABILITYTREE = "abilitytree";// 能力模型
    private static final String KEY_FUNCNAME = "funcname";// 函数名
    private static final String KEY_FUNCDESC = "funcdesc";// 函数说明
    private static final String KEY_RETURNTYPE = "returntype";// 返回类型
    private static final String KEY_FORMULA = "formula";// 公式
    private static final String KEY_BTNOK = "btnok";// 确定按钮
    private static final String KEY_BTN_CLEAR="btn_clear";// 清空按钮

    /**
     * Page cache key for the JSON list of function nodes that initFuncTree writes and
     * getFuncTreeNodes reads.
     */
    private static final String CACHEKEY_FUNCS = "functions";
    /**
     * Page cache key for the id of the function whose details are shown, so a repeat click on the
     * same node is skipped.
     */
    private static final String CACHEKEY_FUNCID = "funcId";

    /**
     * Tokens that getFormulaList splits on and that validation copies unchanged; matching is
     * case-sensitive, so ABS is found only in upper case and the set functions only in lower case.
     */
    private static final List<String> OPERATION_LIST = Arrays.asList(new String[]{"(", ")", "+", "-", "*", "/","ABS","sum","min","max","avg",","});

    @Override
    public void afterCreateNewData(EventObject e) {
        // Target and formula come straight from the custom params; the ability tree is built only
        // when the caller passes a fixedValues map of keys to display names.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        model.setValue(KEY_TARGET, formShowParameter.getCustomParam("targetVariable"));
        String expression = (String) this.getView().getFormShowParameter().getCustomParam("expression");
        model.setValue(KEY_FORMULA, expression);

        // Builds the function tree and caches its function nodes; without that cache, search and
        // suggestions find nothing.
        initFuncTree();

        Map<String, String> fixedValues = (Map<String, String>) formShowParameter.getCustomParam("fixedValues");
        if(fixedValues != null)
        {
            initAbilityTree(fixedValues);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Shows a prompt in the function name label and blanks the return type label until a
        // function is clicked.
        setFuncInfo(ResManager.loadKDString( "请选择函数" , "CalcFormulaPlugin_0" , "bd-mpdm-formplugin" ,new Object[0]) , "");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl(KEY_SEARCH);// 搜索
        search.addEnterListener(this);

        TreeView funcTree = this.getControl(KEY_FUNCTREE);
        funcTree.addTreeNodeClickListener(this);

        TreeView abilityTree = this.getControl(KEY_ABILITYTREE);
        abilityTree.addTreeNodeClickListener(this);

        Container container = this.getControl(KEY_OPERATOR_PANEL);// 按钮面板
        List<Control> items = container.getItems();
        // Sized for the panel items plus the OK button, which sits outside the panel but shares
        // the click handler.
        List<String> keys = Lists.newArrayListWithExpectedSize(items.size() + 1);
        keys.add(KEY_BTNOK);
        // 获取按钮面板的按钮组件，并注册按钮的点击事件
        for (Control item : items) {
            if (item instanceof Button) {
                keys.add(item.getKey());
            }
        }

        // Every panel button ends up in click; a key that clickOperationButton does not know
        // inserts an empty string.
        this.addClickListeners(keys.toArray(new String[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // OK validates and returns, clear empties the formula and puts the caret at 0, and any
        // other registered key is handled as an operator button.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_BTNOK.equals(key)) {
            this.validateAndReturnData();
        } else if(KEY_BTN_CLEAR.equals(key)){
            this.getModel().setValue(KEY_FORMULA,null);
            setCursorIndex(0);
        } else {
            // 运算符按钮处理，key = btn_<operation>
            clickOperationButton(key);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Group and root nodes are ignored; only ids carrying the function prefix update the
        // details panel, and the cached id avoids redrawing when the same function is clicked
        // twice.
        String nodeId = String.valueOf(evt.getNodeId());
        if (nodeId.startsWith(PRE_FUNC)) {
            String funcId = nodeId.substring(PRE_FUNC.length());
            IPageCache pageCache = this.getPageCache();
            if (!StringUtils.equals(funcId, pageCache.get(CACHEKEY_FUNCID))) {
                this.showFuncInfo(funcId);
                pageCache.put(CACHEKEY_FUNCID, funcId);
            }
        }

    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeView treeView = (TreeView)evt.getSource();
        String nodeId = String.valueOf(evt.getNodeId());
        // On the ability tree the node id is the display name itself, so it is inserted as typed
        // text.
        if (KEY_ABILITYTREE.equals(treeView.getKey()))
        {
            this.insertExpression(treeView.getKey(), nodeId);
        }
        else if (nodeId.startsWith(PRE_FUNC)) {
            nodeId = nodeId.substring(PRE_FUNC.length());
            // Looks the function up by id in the common function set; each match inserts its
            // definition at the caret.
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            for (FunctionType functionType : functionTypes.getFunctionTypes()) {
                if(nodeId.equals(functionType.getId()))
                {
                    String def = functionType.getDef();
                    def = def.replaceAll("number\\[\\]"," ");
                    def = def.replaceAll("num"," ");
                    insertExpression(treeView.getKey(), def);
                }
            }
        }

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();

        // Scans the cached flat list of function nodes, which follows function seq order rather
        // than the group order seen in the tree.
        List<TreeNode> funcTreeNodes = this.getFuncTreeNodes();
        TreeView treeView = this.getControl(KEY_FUNCTREE);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // 从当前聚焦的节点或父节点下开始向后查找
        int beginIndex = 0;
        // beginIndex ends one past the first node that is the focused node or a child of a focused
        // group; with focus on B in [A, B, C] it is 2, so the scan starts at C. If nothing
        // matches, it reaches the list size and only the wrap-around loop runs.
        if (focusNodeId != null && !ROOTID.equals(focusNodeId)) {
            for (TreeNode funcTreeNode : funcTreeNodes) {
                beginIndex++;
                if (focusNodeId.equals(funcTreeNode.getParentid()) || focusNodeId.equals(funcTreeNode.getId())) {
                    break;
                }
            }
        }

        for(int i = beginIndex; i < funcTreeNodes.size(); i++)
        {
            TreeNode treeNode = funcTreeNodes.get(i);
            if (this.isSearchNode(treeNode, searchText))
            {
                // Expands the parent group, focuses the node and sends a click for it so the
                // details panel shows that function; the first hit ends the search.
                treeView.showNode(treeNode.getParentid());
                treeView.focusNode(treeNode);
                treeView.treeNodeClick("", treeNode.getId());
                return;
            }
        }

        // 未找到，则从头开始往前查找
        for(int i = 0; i < beginIndex; i++)
        {
            // Wraps around from the start up to beginIndex, which includes the focused node
            // itself, so a lone match is found again on each Enter.
            TreeNode treeNode = funcTreeNodes.get(i);
            if (this.isSearchNode(treeNode, searchText))
            {
                treeView.showNode(treeNode.getParentid());
                treeView.focusNode(treeNode);
                treeView.treeNodeClick("", treeNode.getId());
                return;
            }
        }
    }

    @Override
    public List<String> getSearchList(SearchEnterEvent evt)
    {
        String searchText = evt.getText();
        // Blank input yields null, so no suggestions are offered.
        if (StringUtils.isBlank(searchText)) return null;

        // Texts matching the input come first, then bare function ids matching it, both in cached
        // list order.
        List<String> searchList = new ArrayList<>();

        List<TreeNode> funcTreeNodes = this.getFuncTreeNodes();
        for (TreeNode funcTreeNode : funcTreeNodes)
        {
            String text = funcTreeNode.getText();
            if (containsIgnoreCase(text, searchText))
            {
                searchList.add(text);
            }
        }

        for (TreeNode funcTreeNode : funcTreeNodes)
        {
            String id = funcTreeNode.getId();
            // The match is tested against the id without its prefix, as isSearchNode does.
            if (containsIgnoreCase(id.substring(PRE_FUNC.length()), searchText))
            {
                searchList.add(id.substring(PRE_FUNC.length()));
            }
        }

        return searchList;
    }

    private void validateAndReturnData() {
        IFormView view = this.getView();
        String expression = (String) this.getModel().getValue(KEY_FORMULA);
        String formula = "";

        // A blank expression yields no tokens and falls through to the empty-formula error below.
        List<String> formulaList = new ArrayList<>();
        if (StringUtils.isNotBlank(expression))
        {
            this.getFormulaList(expression,formulaList);
        }

        // fixedValues maps keys to display names; tokens are matched against the values and
        // replaced by their keys.
        Map<String, String> fixedValues = (Map<String, String>) view.getFormShowParameter().getCustomParam("fixedValues");

        for(int i = 0; i < formulaList.size(); i++)
        {
            String value = formulaList.get(i);
            String formulaKey = "";
            // Operators and tokens that CapacityUtils.isNumber accepts are copied unchanged;
            // anything else must be a display name.
            if(OPERATION_LIST.contains(value))
            {
                // 基本运算符号
                formulaKey = value;
            }
            else if (CapacityUtils.isNumber(value))
            {
                // 常量值
                formulaKey = value;
            }
            else
            {
                // 从能力模型中匹配
                for(Map.Entry<String, String> entry : (fixedValues == null ? Collections.<String, String>emptyMap() : fixedValues).entrySet())
                {
                    // If several keys share the same display name, the last one met in map
                    // iteration order is used.
                    if(value.equals(entry.getValue()))
                    {
                        formulaKey = entry.getKey();
                    }
                }

                // An unrecognised token stops validation with an error, also when fixedValues is
                // null, so no partial formula reaches the parent.
                if(StringUtils.isBlank(formulaKey))
                {
                    this.getView().showErrorNotification(ResManager.loadKDString( "变量：\"" , "CalcFormulaPlugin_1" , "bd-mpdm-formplugin" ,new Object[0]).concat(value).concat(ResManager.loadKDString( "\"无法识别，请更改。" , "CalcFormulaPlugin_2" , "bd-mpdm-formplugin" ,new Object[0])));
                    return;
                }
            }

            // Tokens are joined with no separator, so the spaces of the expression are dropped; a
            // + 1 with a mapped to key k gives k+1.
            formula = formula.concat(formulaKey);
        }
        if ("".equals(formula) || formula == null) {
            view.showErrorNotification(ResManager.loadKDString( "表达式为空，请填写表达式。 " , "CalcFormulaPlugin_3" , "bd-mpdm-formplugin" ,new Object[0]));
            return;
        }

        // extractVariables serves here only as a syntax check; its result is discarded and any
        // failure is shown as a syntax error.
        try {
            FormulaEngine.extractVariables(formula);
        } catch (FormulaException formulaException) {
            // The cause's message is preferred when the engine wraps another exception.
            String info = String.format(ResManager.loadKDString( "表达式有语法错误：%1$s" , "CalcFormulaPlugin_8" , "bd-mpdm-formplugin" ,new Object[0]), formulaException.getCause() == null ? formulaException.getMessage() : formulaException.getCause().getMessage());
            view.showErrorNotification(info);
            return;
        } catch (Exception exception) {
            String info = String.format(ResManager.loadKDString( "表达式有语法错误：%1$s" , "CalcFormulaPlugin_8" , "bd-mpdm-formplugin" ,new Object[0]), exception.getMessage());
            view.showErrorNotification(info);
            return;
        }
        // The parent receives the expression as typed, with display names, at index 0 and the
        // key-based formula at index 1.
        view.returnDataToParent(new String[]{expression,formula});
        view.close();
    }

    /**
     * Recursively splits formula at its earliest operator, appending trimmed, non-blank pieces in
     * order. Each call takes the text before that operator and the operator itself as tokens, then
     * recurses on the rest; with no operator the whole remainder is one token. For a+12*b the
     * calls yield a, +, 12, *, b, and surrounding spaces are trimmed away.
     */
    private void getFormulaList(String formula, List<String> formulaList) {
        // Defaults to [length, length], so with no operator the whole string becomes substringPre
        // and the remainder is empty.
        int[] minandmax = {formula.length(),formula.length()};
        int i = formula.length();
        String splitString = "";

        // 按操作符号分割出来基本运算
        for(String oper:OPERATION_LIST){
            // Only a strictly smaller index replaces the current choice, so on equal positions the
            // operator earlier in the list wins.
            if(formula.contains(oper) && formula.indexOf(oper)<i){
                i = formula.indexOf(oper);
                splitString = oper;
            }
        }
        if(StringUtils.isNotBlank(splitString))
        {
            minandmax = setMinAndMax(minandmax, i,splitString.length(),formula.length());
        }
        String substringPre = formula.substring(0, minandmax[0]);
        String substring = formula.substring(minandmax[0], minandmax[1]);
        if(StringUtils.isNotBlank(substringPre))
        {
            formulaList.add(substringPre.trim());
        }
        if(StringUtils.isNotBlank(substring))
        {
            formulaList.add(substring.trim());
        }

        // An empty remainder makes the next call's formula blank, which ends the recursion.
        String formulanext = formula.substring(minandmax[1]);
        if(StringUtils.isNotBlank(formula))
        {
            this.getFormulaList(formulanext,formulaList);
        }
    }

    /**
     * Returns the start and end of the piece taken as substring, with substringPre being the text
     * before start. At 0 the operator itself is taken; at the last character the text before it is
     * taken as [0, i) and the operator is left for the next call, so x) gives x then ); otherwise
     * the operator is cut out after the text before it.
     */
    private int[] setMinAndMax(int[] minandmax, int i,int length,int strLength) {
        if(i == 0)
        {
            minandmax[0] = 0;
            minandmax[1] = length;
        }
        else if(i == strLength-1)
        {
            minandmax[0] = 0;
            minandmax[1] = i;
        }
        else {
            minandmax[0] = i;
            minandmax[1] = i+length;
        }
        return minandmax;
    }

    /**
     * Maps a btn_ key to the character it inserts: digits, point, the four arithmetic signs and
     * brackets; any other key inserts an empty string, which leaves the text unchanged but still
     * sends a caret update.
     */
    private void clickOperationButton(String key) {
        String insertValue;
        switch(key) {
            case "btn_0":
                insertValue = "0";
                break;
            case "btn_1":
                insertValue = "1";
                break;
            case "btn_2":
                insertValue = "2";
                break;
            case "btn_3":
                insertValue = "3";
                break;
            case "btn_4":
                insertValue = "4";
                break;
            case "btn_5":
                insertValue = "5";
                break;
            case "btn_6":
                insertValue = "6";
                break;
            case "btn_7":
                insertValue = "7";
                break;
            case "btn_8":
                insertValue = "8";
                break;
            case "btn_9":
                insertValue = "9";
                break;
            case "btn_add":
                insertValue = "+";
                break;
            case "btn_point":
                insertValue = ".";
                break;
            case "btn_subtract":
                insertValue = "-";
                break;
            case "btn_multiply":
                insertValue = "*";
                break;
            case "btn_divide":
                insertValue = "/";
                break;
            case "btn_leftbracket":
                insertValue = "(";
                break;
            case "btn_rightbracket":
                insertValue = ")";
                break;
            default:
                insertValue = "";
                break;
        }

        // The button key is passed on as the control whose client view state getCursorIndex reads
        // for the caret.
        this.insertExpression(key, insertValue);
    }

    /**
     * 插入表达式
     * @param controlKey 组件Key。如果焦点在文本框，插入表达式的位置将定位至焦点位置。
     * @param insertStr 插入的字符串
     */
    private void insertExpression(String controlKey, String insertStr) {
        IDataModel model = this.getModel();
        String text = (String)model.getValue(KEY_FORMULA);
        String expression = getExpression(controlKey, text, insertStr);
        model.setValue(KEY_FORMULA, expression);
    }

    /**
     * Blank text is replaced outright with the caret at the end of the insert; otherwise the
     * insert goes at the caret read from the client and the caret moves past it, so a+b with caret
     * 1 and * gives a*+b with caret 2.
     */
    private String getExpression(String controlKey, String text, String insertStr) {
        String expression = text;
        int cursorIndex;
        if (StringUtils.isBlank(text)) {
            expression = insertStr;
            cursorIndex = insertStr.length();
        } else {
            int pos = getCursorIndex(controlKey, text);
            expression = insertCharacter(expression, insertStr, pos);
            cursorIndex = pos + insertStr.length();
        }

        // The caret update is sent as a client action alongside the new field value.
        setCursorIndex(cursorIndex);
        return expression;
    }

    private String insertCharacter(String expression, String insertStr, int pos) {
        int length = expression.length();
        // A stale caret beyond the end of the text is clamped so the insert appends, since
        // StringBuilder.insert rejects a position past the length.
        if (length < pos) {
            pos = length;
        }

        StringBuilder sb = new StringBuilder(expression);
        sb.insert(pos, insertStr);
        return sb.toString();
    }

    private int getCursorIndex(String controlKey, String text) {
        // Reads the caret from the control's client view state, first under a focus map and
        // otherwise at the top level, in both cases under the formula key; when no entry exists,
        // or the state is not a map, the end of the text is used so the insert appends.
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Object viewState = proxy.getViewState(controlKey);
        if (viewState instanceof Map) {
            Map<String, Object> map = (Map)viewState;
            Object focusResult = map.get("focus");
            if (focusResult instanceof Map) {
                Map<String, Object> focusMap = (Map)focusResult;
                return (Integer)focusMap.getOrDefault("formula", text.length());
            } else {
                return (Integer)((Map)viewState).getOrDefault("formula", text.length());
            }
        } else {
            return text.length();
        }
    }

    private void setCursorIndex(int cursorIndex) {
        // Asks the client to place the caret in the formula textarea at cursorIndex.
        Map<String, Object> cursorMap = Maps.newLinkedHashMapWithExpectedSize(2);
        cursorMap.put("ctrlKey", KEY_FORMULA);
        cursorMap.put("cursorIndex", cursorIndex);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
    }

    private void showFuncInfo(String funcId) {
        // Shows the definition in the name label, the return type in its label and the
        // description, with its line markers turned into real line breaks, in the description
        // field.
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        for (FunctionType functionType : functionTypes.getFunctionTypes()) {
            if(funcId.equals(functionType.getId()))
            {
                String info = String.format(ResManager.loadKDString( "返回值：%1$s" , "CalcFormulaPlugin_9" , "bd-mpdm-formplugin" ,new Object[0]), functionType.getReturnType());
                this.setFuncInfo(
                        functionType.getDef(),
                        info
                );
                this.getModel().setValue(KEY_FUNCDESC,this.analyzingDesc(functionType.getDesc().getLocaleValue()));
            }
        }
    }

    /**
     * Matches on the display text or on the id without its func_ prefix; every cached node is a
     * function node, so the cut always falls after the prefix.
     */
    private boolean isSearchNode(TreeNode treeNode, String searchText)
    {
        return containsIgnoreCase(treeNode.getText(), searchText) || containsIgnoreCase(treeNode.getId().substring(PRE_FUNC.length()), searchText);
    }

    private boolean containsIgnoreCase(String source, String searchStr)
    {
        // Blank source or blank search text never matches.
        if(StringUtils.isBlank(source) || StringUtils.isBlank(searchStr)) return false;
        return source.toLowerCase().contains(searchStr.toLowerCase());
    }

    /**
     * Rebuilds the node list from the cached JSON on each call; with no cache an empty list is
     * returned.
     */
    private List<TreeNode> getFuncTreeNodes() {
        IPageCache pageCache = this.getPageCache();
        String nodesJson = pageCache.get(CACHEKEY_FUNCS);
        return StringUtils.isBlank(nodesJson) ? Collections.emptyList() : SerializationUtils.fromJsonStringToList(nodesJson, TreeNode.class);
    }

    /**
     * Builds a root with one node per visible, non-empty group and function nodes under them, both
     * ordered by seq, and caches the function nodes alone as a flat list.
     */
    private void initFuncTree() {
        TreeNode root = new TreeNode("", ROOTID, ResManager.loadKDString( "全部函数" , "CalcFormulaPlugin_6" , "bd-mpdm-formplugin" ,new Object[0]));
        root.setChildren(new ArrayList<>());
        root.setIsOpened(true);

        // 先获取所有的函数分组
        FunctionTypes commonFuncs = FunctionTypes.getCommonFuncs();
        List<FunctionGroup> functionGroups = commonFuncs.getFunctionGroups();

        // 剔除与当前业务无关的分组
        functionGroups.removeIf(functionGroup -> "Common".equals(functionGroup.getId())
            || "String".equals(functionGroup.getId())
            || "DateTime".equals(functionGroup.getId())
            || "NullJudge".equals(functionGroup.getId()));

        // The sorted groups fix the insertion order of the linked map and so the order of groups
        // under the root.
        functionGroups.sort(Comparator.comparingInt(FunctionGroup::getSeq));

        // Keyed by group id without prefix, as functions refer to their group; invisible groups
        // are left out, so their functions are skipped below.
        Map<String, TreeNode> groupId2TreeNode = Maps.newLinkedHashMapWithExpectedSize(functionGroups.size());
        // 分组名称按分组id，零件分组对象
        for (FunctionGroup functionGroup : functionGroups) {
            if (functionGroup.isVisible()) {
                TreeNode groupNode = new TreeNode();
                String groupId = functionGroup.getId();
                groupNode.setId(PRE_GROUP + groupId);
                groupNode.setText(functionGroup.getName().getLocaleValue());
                groupNode.setParentid(ROOTID);
                groupNode.setChildren(new ArrayList<>());
                groupId2TreeNode.put(groupId, groupNode);
            }
        }

        // 树形缓存，缓存所有的函数
        List<FunctionType> functionTypes = commonFuncs.getFunctionTypes();
        List<TreeNode> funcTreeNodes = Lists.newArrayListWithExpectedSize(functionTypes.size());
        // 将函数零件，按其分组挂到分组下面，如果分组不可见（剔除掉），则不会显示出来
        // 如果需要所有函数，则将分组过滤的条件变下即可
        functionTypes.sort(Comparator.comparingInt(FunctionType::getSeq));
        for (FunctionType functionType : functionTypes) {
            // A missing group means the function's group was removed above or is invisible.
            TreeNode groupNode = groupId2TreeNode.get(functionType.getGroupId());
            if (groupNode == null) {
                continue;
            }

            // The Set group keeps only sum, min, max and avg, and the Math group only ABS, the
            // same function tokens that OPERATION_LIST accepts.
            if("group_Set".equals(groupNode.getId())){
                if(!Arrays.asList(new String[]{"sum","min","max","avg"}).contains(functionType.getId()))
                    continue;
            }

            if("group_Math".equals(groupNode.getId())){
                if(!"ABS".equals(functionType.getId()))
                    continue;
            }

            TreeNode funcNode = new TreeNode();
            funcNode.setId(PRE_FUNC + functionType.getId());
            funcNode.setText(functionType.getName().getLocaleValue());
            funcNode.setParentid(groupNode.getId());
            groupNode.addChild(funcNode);

            // Only function nodes are cached, in seq order across all groups.
            funcTreeNodes.add(funcNode);
        }

        for (Map.Entry<String, TreeNode> entry : groupId2TreeNode.entrySet()) {
            TreeNode treeNode = entry.getValue();
            List<TreeNode> children = treeNode.getChildren();
            // Groups left without functions are not attached to the root.
            if (children.isEmpty()) {
                continue;
            }
            root.addChild(treeNode);
        }

        TreeView treeView = this.getControl(KEY_FUNCTREE);
        treeView.addNode(root);

        IPageCache pageCache = this.getPageCache();
        // Serialized after the loop, so the cache holds each node with its parent id for search to
        // expand.
        String serialize = SerializationUtils.toJsonString(funcTreeNodes);
        pageCache.put(CACHEKEY_FUNCS, serialize);
    }

    /**
     * Each entry becomes a child of root whose id and text are both the display name; keys stay
     * out of the tree and are recovered in validateAndReturnData. Two keys with the same display
     * name give two nodes with the same id.
     */
    private void initAbilityTree(Map<String, String> fixedValues)
    {
        TreeNode root = new TreeNode("", ROOTID, ResManager.loadKDString( "全部" , "CalcFormulaPlugin_7" , "bd-mpdm-formplugin" ,new Object[0]));
        root.setIsOpened(true);
        List<TreeNode> childrens = Lists.newArrayListWithExpectedSize(fixedValues.size());
        for(Map.Entry<String, String> entry : fixedValues.entrySet())
        {
            TreeNode treeNode = new TreeNode(ROOTID, entry.getValue(), entry.getValue());
            childrens.add(treeNode);
        }
        root.setChildren(childrens);

        TreeView treeView = this.getControl(KEY_ABILITYTREE);
        treeView.addNode(root);
    }

    private void setFuncInfo(String funcName, String returnType)
    {
        // Fills the function name label and the return type label, the pair that afterBindData and
        // showFuncInfo set together.
        Label label = this.getControl(KEY_FUNCNAME);
        label.setText(funcName);
        Label label2 = this.getControl(KEY_RETURNTYPE);
        label2.setText(returnType);
    }

    /**
     * Splits desc at each two-character backslash-n sequence and rejoins the pieces with real
     * newlines, so A, backslash, n, B becomes two lines. The loop stops at a sequence at index 0,
     * so text starting with one is kept whole, and a sequence at the very end just empties temp.
     */
    private String analyzingDesc(String desc){
        List<String> descLines = new ArrayList<>(10);
        String temp = desc;
        int index = temp.indexOf("\\n");
        while(index > 0){
            descLines.add(temp.substring(0, index));
            if(index < temp.length() - 2){
                temp = temp.substring(index + 2);
            }
            else{
                temp = "";
            }
            index = temp.indexOf("\\n");
        }
        if(StringUtils.isNotBlank(temp)){
            descLines.add(temp);
        }
        return StringUtils.join(descLines.toArray(), '\n');
    }
}
