/*
 * Drives the edit form of a supply relation definition, where an org entry lists supply org types
 * and a material entry links materials to them. Opening the material tab builds a tree with a root
 * node "0" and one child per distinct org type. Clicking a node rebuilds materialentry1 as a
 * filtered copy of materialentry, in which the row field holds each copy row's source index. Edits
 * to material1 and the add/delete operations reach the source entry through that index, and the
 * page-cache key selectedNodeIds carries the clicked node between the tree and the operations.
 */
package kd.bd.mpdm.formplugin.supply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 供应关系定义编辑界面插件
 * @description 供应关系定义编辑界面里包含自定义控件（树形控件），并添加点击事件，控制右侧分录行变化
 *
 */
public class DefinitionSupplyEdit extends AbstractFormPlugin implements TreeNodeClickListener,TabSelectListener,BeforeF7SelectListener {
	/**
	 * 组织设置信息
	 */
	private static final String ORG_ENTRY = "orgentry";
	/**
	 * 用于接收copy后的分录
	 */
	private static final String MATERIAL_ENTRY1 = "materialentry1";
	/**
	 * 物料设置
	 */
	private static final String MATERIAL_ENTRY = "materialentry";
	/**
	 * 供应组织分类
	 */
	private static final String SUPPLYORGTYPE = "supplyorgtype";
	/**
	 * 供应分类
	 */
	private static final String SUPPLYTYPE = "supplytype";
	/**
	 * 供应分类-1
	 */
	private static final String SUPPLYTYPE1 = "supplytype1";
	/**
	 * 物料-1
	 */
	private static final String MATERIAL1 = "material1";
	/**
	 * 物料
	 */
	private static final String MATERIAL = "material";
	/**
	 * 树形控件
	 */
	private static final String TREE = "tree";
	/**
	 * TAB页
	 */
	private static final String TABAP = "tabap";
	/**
	 * 行号
	 */
	private static final String ROW = "row";
	
	/**
	 * Registers this plugin for tree clicks, tab switches and the material1 basedata picker, and
	 * each of these events is handled by a method below.
	 */
	@Override
	public void registerListener(EventObject e) {
		TreeView tree= this.getControl(TREE);
		tree.addTreeNodeClickListener(this);
		
		Tab tab = this.getControl(TABAP);
		tab.addTabSelectListener(this);
		
		BasedataEdit edit = this.getControl(MATERIAL1);
		edit.addBeforeF7SelectListener(this);
	}
	
	/**
	 * 绑定树形
	 */
	private void bindTree() {

		// 绑定树节点
		TreeNode rootNode = new TreeNode(null, "0", ResManager.loadKDString("全部", "DefinitionSupplyEdit_0", "bd-mpdm-formplugin", new Object[0]));
		// The tree is rebuilt from scratch on every call, so its nodes follow the current org
		// entry.
		TreeView tree = (TreeView) this.getView().getControl(TREE);
		tree.deleteAllNodes();
		tree.addNode(rootNode);
		rootNode.setIsOpened(true);
		// 定义一个树节点：参数格式：上级节点ID，节点ID，节点名称
		int rowCount = this.getModel().getEntryRowCount(ORG_ENTRY);
		List<DynamicObject> objList=new ArrayList<>();
		for(int i = 0; i < rowCount; i++){
			// At the first org row with no org type the build stops with a tip. This leaves the
			// root plus any children already added for earlier rows.
			if(this.getModel().getValue(SUPPLYORGTYPE, i) == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先完善组织设置中的供应组织分类,以便生成分组分组结构。", "DefinitionSupplyEdit_1", "bd-mpdm-formplugin", new Object[0]));
				return;
			}
			if(!objList.contains(this.getModel().getValue(SUPPLYORGTYPE, i))){
				DynamicObject obj = (DynamicObject)this.getModel().getValue(SUPPLYORGTYPE, i);
				objList.add(obj);
				// Child node ids are the org type's primary key as text, which batchCreateEntryRow
				// later parses with Long.valueOf.
				TreeNode childNode = new TreeNode(null, obj.getPkValue().toString(), obj.getString("name"));
				rootNode.addChild(childNode);
			}
		}
		tree.setMulti(false);
	
	}

	/**
	 * 树节点点击事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {

		String currNodeId = (String) e.getNodeId();

		if (StringUtils.isBlank(currNodeId)) {
			currNodeId = "";
		}
		// The clicked id is cached for addentryrow, which refuses to run while it is null or "0",
		// and for the rebuild after deleteentryrow.
		this.getPageCache().put("selectedNodeIds", currNodeId);
		batchCreateEntryRow(currNodeId);
	}
	
	/**
	 * 批量生成行
	 * @param id id
	 */
	private void batchCreateEntryRow(String id) {
		// The copy entry is emptied first and then filled in one batch from materialentry. A node
		// id of null or "0" copies every source row, and any other id copies only the rows whose
		// supply type key equals it.
		this.getModel().deleteEntryData(MATERIAL_ENTRY1);
		AbstractFormDataModel modelData = (AbstractFormDataModel)this.getModel();
		modelData.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		int count = modelData.getEntryRowCount(MATERIAL_ENTRY);
		// row counts copy rows and advances only for kept source rows. For example, source supply
		// types A, B, A with A's node selected give copy rows 0 and 1, whose row fields hold 0 and
		// 2.
		int row=0;
		for(int i = 0; i < count; i++) {
			if(id==null||"0".equals(id)) {
				if(modelData.getValue(MATERIAL, i) != null) {
					vs.set(MATERIAL1, ((DynamicObject) modelData.getValue(MATERIAL, i)).getPkValue(), row);
				}
				if(modelData.getValue(SUPPLYTYPE, i) != null) {
					vs.set(SUPPLYTYPE1, ((DynamicObject) modelData.getValue(SUPPLYTYPE, i)).getPkValue(), row);
				}
				vs.set(ROW, i, row);
			}else {
				Long pk = Long.valueOf(id);
				if(modelData.getValue(SUPPLYTYPE, i)!= null && pk.equals(((DynamicObject) modelData.getValue(SUPPLYTYPE, i)).getPkValue())){
					if(modelData.getValue(MATERIAL, i) != null) {
						vs.set(MATERIAL1, ((DynamicObject) modelData.getValue(MATERIAL, i)).getPkValue(), row);
					}
					if(modelData.getValue(SUPPLYTYPE, i) != null) {
						vs.set(SUPPLYTYPE1, ((DynamicObject) modelData.getValue(SUPPLYTYPE, i)).getPkValue(), row);
					}
					vs.set(ROW, i, row);
				}else {
					continue;
				}
			}
			row++;
		}
		// The collected values are written as new materialentry1 rows in a single call, and then
		// that grid is redrawn.
		modelData.batchCreateNewEntryRow(MATERIAL_ENTRY1, vs);
		modelData.endInit();
		this.getView().updateView(MATERIAL_ENTRY1);
	}
    
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData[] data= e.getChangeSet();
		
		switch (propertyName) {
		case MATERIAL1:
			for (int i = 0; i < data.length; i++) {
				ChangeData changedata = data[i];
					int row = changedata.getRowIndex();
					IDataModel model = this.getModel();
					// The copy row's row field gives the source index, so a material picked on
					// copy row 1 with row value 2 is written to materialentry row 2.
					int r = (int) model.getValue(ROW, row);
					model.setValue(MATERIAL, changedata.getNewValue(), r);
			}

			break;
		case SUPPLYORGTYPE:
			// 如果删除
			for (int i = 0; i < data.length; i++) {
				ChangeData changedata = data[i];
				// Only a change away from an existing org type is checked, so filling an empty org
				// row passes untouched.
				Object obj = changedata.getOldValue();
				if(obj != null){
					//如果以前供应组织分类有，如果余下没有则提示清除。
					boolean flag = false;
					int rowCount = this.getModel().getEntryRowCount(MATERIAL_ENTRY);
					for(int j = 0; j < rowCount; j++){
						if((this.getModel().getValue(SUPPLYTYPE, j)!=null) && ((DynamicObject) obj).getPkValue().equals(((DynamicObject) this.getModel().getValue(SUPPLYTYPE, j)).getPkValue())){
							flag = true;
							break;
						}
					}
					// The change is reverted when the old type is still used by a material row but
					// no org row carries it any more. For example, changing the only org row of
					// type A to B while a material row has type A restores A with a tip.
					if(flag){
						flag = false;
						rowCount = this.getModel().getEntryRowCount(ORG_ENTRY);
						for(int j = 0; j < rowCount; j++){
							if(this.getModel().getValue(SUPPLYORGTYPE, j) != null && ((DynamicObject) obj).getPkValue().equals(((DynamicObject) this.getModel().getValue(SUPPLYORGTYPE, j)).getPkValue())){
								flag = true;
							}
						}
						//分类下的原始物料设置下没此分类
						if(!flag){
							this.getView().showTipNotification(ResManager.loadKDString("供应组织分类下存在物料设置,请先清除物料设置。", "DefinitionSupplyEdit_2", "bd-mpdm-formplugin", new Object[0]));
							this.getModel().setValue(SUPPLYORGTYPE, changedata.getOldValue(), changedata.getRowIndex());
						}
					}
				}
			}
			break;
		default:
			break;
		}

	}
	
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        case "addentryrow":
        	String selectedNodeIds = getPageCache().get("selectedNodeIds");
        	// null means no node has been clicked since the form opened or since the org tab
        	// cleared it. "0" is the root, which has no single type to give the new row.
        	if (selectedNodeIds == null){
        		this.getView().showTipNotification(ResManager.loadKDString("请先选中左侧节点信息。", "DefinitionSupplyEdit_3", "bd-mpdm-formplugin", new Object[0]));
        		e.setCancel(true);
        	}else if("0".equals(selectedNodeIds)){
        		this.getView().showTipNotification(ResManager.loadKDString("请选中详细节点。", "DefinitionSupplyEdit_4", "bd-mpdm-formplugin", new Object[0]));
        		e.setCancel(true);
        	}
        	break;
        case "deleteentryrow":
        	EntryGrid entryGrid = (EntryGrid)this.getView().getControl(MATERIAL_ENTRY1);
        	if(entryGrid.getSelectRows().length == 0){
        		this.getView().showTipNotification(ResManager.loadKDString("请选中需要删除的数据。", "DefinitionSupplyEdit_5", "bd-mpdm-formplugin", new Object[0]));
        		e.setCancel(true);
        	}
        	break;
        case "deleteentry_org":
        	EntryGrid entryGrid2 = (EntryGrid)this.getView().getControl(ORG_ENTRY);
        	for(int i = 0; i < entryGrid2.getSelectRows().length; i++){
        		// checkData returns 1 when the selected row is the last org row of a type still
        		// used by a material row. The first such row cancels the delete and is reported
        		// with a 1-based row number.
        		int times = checkData(this.getModel().getValue(SUPPLYORGTYPE, entryGrid2.getSelectRows()[i]));
        		if(times < 2){
        			this.getView().showTipNotification(String.format(ResManager.loadKDString("组织设置第[%s]行,存在物料设置信息,请先清空物料设置信息。", "DefinitionSupplyEdit_10", "bd-mpdm-formplugin", new Object[0]), entryGrid2.getSelectRows()[i] + 1));
            		e.setCancel(true);
        			break;
        		}
        	}
        	break;
        case "default":
        	EntryGrid entryGrid1 = (EntryGrid)this.getView().getControl(ORG_ENTRY);
        	if(entryGrid1.getSelectRows().length == 0){
        		this.getView().showTipNotification(ResManager.loadKDString("请选中需要设置默认分类的数据。", "DefinitionSupplyEdit_8", "bd-mpdm-formplugin", new Object[0]));
        		e.setCancel(true);
        	} else {
        		// Only the first selected row is used, both here and when afterDoOperation copies
        		// its org type into defsupplytype.
        		if(this.getModel().getValue(SUPPLYORGTYPE, entryGrid1.getSelectRows()[0]) == null){
        			this.getView().showTipNotification(ResManager.loadKDString("选中第一行数据供应组织分类为空。", "DefinitionSupplyEdit_9", "bd-mpdm-formplugin", new Object[0]));
            		e.setCancel(true);
        		}
        	}
        } 
    	       
      }
    
    /**
     * 校验数据时否可以删除
     * @param object java.lang.Object
     * @return int
     */
    private int checkData(Object object) {
    	// Returns 2 when the org row may be deleted and 1 when it may not. A null type, a type
    	// found on more than one org row, or a type used by no material row gives 2; type A on one
    	// org row and on one material row gives 1.
    	if(object == null){
    		return 2;
    	}
    	IDataModel model = this.getModel();
		int row = model.getEntryRowCount(ORG_ENTRY);
		int times = 0;
		for(int i = 0; i < row; i++) {
			if(model.getValue(SUPPLYORGTYPE, i) != null){
				DynamicObject orgType = (DynamicObject)model.getValue(SUPPLYORGTYPE, i);
				if(orgType.getPkValue().equals(((DynamicObject) object).getPkValue())){
					times++;
				}
			}
		}
		if(times > 1 ){
			return 2;
		}
		row = model.getEntryRowCount(MATERIAL_ENTRY);
		for(int i = 0; i < row; i++) {
			DynamicObject orgType = (DynamicObject)model.getValue(SUPPLYTYPE, i);
			if(orgType != null && orgType.getPkValue().equals(((DynamicObject) object).getPkValue())){
				times = 1;
				return times;
			} 
		}
    	return 2;
	}
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
        case "addentryrow":
            createNewEntryRow();
            break;
        case "deleteentryrow":
            deleteEntryRow();
            // Deleting source rows shifts their indexes, so the copy entry is rebuilt from the
            // cached node to renew every row link.
            batchCreateEntryRow(getPageCache().get("selectedNodeIds"));
            break;
        case "default":
        	EntryGrid entryGrid1 = (EntryGrid)this.getView().getControl(ORG_ENTRY);
        	this.getModel().setValue("defsupplytype", this.getModel().getValue(SUPPLYORGTYPE, entryGrid1.getSelectRows()[0]));
        	break;
        default:
            break;
        }
    }
    
    /** 
     * 创建新行
     */
    private void createNewEntryRow() {
        IDataModel model = this.getModel();
        // A new pair of rows is appended to both entries and linked through the row field. Both
        // supply type fields take the cached node id, which beforeDoOperation has already required
        // to be a concrete type.
        int row = model.createNewEntryRow(MATERIAL_ENTRY);
        int copyRow = model.createNewEntryRow(MATERIAL_ENTRY1);
        model.setValue(ROW, row, copyRow);
        model.setValue(SUPPLYTYPE, getPageCache().get("selectedNodeIds"), row);
        model.setValue(SUPPLYTYPE1, getPageCache().get("selectedNodeIds"), copyRow);
    }
    /**
     * 删除行
     */
    private void deleteEntryRow() {
    	EntryGrid entryGrid = (EntryGrid)this.getView().getControl(MATERIAL_ENTRY1);
        int[] selectRows = entryGrid.getSelectRows();
        // Selected copy rows are handled from last to first. Because row links grow with copy
        // order, removing later source rows first keeps the links of earlier selected rows
        // pointing at the right source rows.
        for (int i = selectRows.length -1; i >= 0 ; i--) {
            this.getModel().deleteEntryRow(MATERIAL_ENTRY, (int)this.getModel().getValue(ROW, selectRows[i]));
            this.getModel().deleteEntryRow(MATERIAL_ENTRY1, selectRows[i]);
        }
    }
    
	@Override
	public void tabSelected(TabSelectEvent tabEvent) {
		String tabKey = tabEvent.getTabKey();
		switch (tabKey){
			case "materialtab":
				bindTree();
				break;
			case "orgtab":
				// Clearing the node forces a fresh tree click before rows can be added after
				// returning from the org tab.
				this.getPageCache().put("selectedNodeIds", null);
				break;
			default:break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
		String key = basedataEdit.getKey();
		if(MATERIAL1.equals(key)){
			// Materials already present in any source row are excluded from the picker, so the
			// same material is not linked twice through material1.
			int rowCount = this.getModel().getEntryRowCount(MATERIAL_ENTRY);
			List<Object> idList = new ArrayList<>();
			for(int i = 0; i < rowCount; i++){
				if(this.getModel().getValue(MATERIAL, i) != null){
					idList.add(((DynamicObject)this.getModel().getValue(MATERIAL, i)).getPkValue());
				}
			}
			ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
			QFilter filter = new QFilter("id", "not in", idList);
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String status = (String) this.getModel().getValue("status");
		// For any status other than "A", the unsaved-change check is skipped when the form closes.
		if(!StringUtils.equalsIgnoreCase(status, "A")){
			e.setCheckDataChange(false);
		}
	}
}
