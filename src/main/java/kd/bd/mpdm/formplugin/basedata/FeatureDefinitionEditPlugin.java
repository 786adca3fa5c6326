/*
 * Drives the edit form for a feature definition, whose feature type decides which settings are
 * shown and required and how the value rows in the treeentryentity grid are filled. Clicking
 * fieldname or fieldnameshow builds a field tree from the chosen business object, prunes it to
 * three entry fields and opens a selection form; the chosen field sets the feature type and locks
 * the row buttons. For type C the values come from the chosen auxiliary property and are written
 * straight into the grid, or, above 50 values, picked in a modal selector whose close callback
 * appends or replaces rows. propertyChanged is the hub: it trims, rounds or rejects row values
 * when length, precision or a value changes, and resets rows when the type or auxiliary property
 * changes. afterBindData restores required marks, button states and visibility when data is
 * loaded.
 */
package kd.bd.mpdm.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.constants.FeaturedefinitionConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 特征值定义编辑插件
 */


public class FeatureDefinitionEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	private static final String BD_AUXPROPERTY = "bd_auxproperty";//辅助属性核算维度标识
	private static final String BD_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";//辅助资料
	/**
	 * The three entry keys below equal the field ids that filterSrcBillNode keeps,
	 * setFiledNameShow labels and relationHandleFeatureType maps to a feature type, although those
	 * methods spell them out as literals.
	 */
	private static final String ENTRY_AUXPROP = "entryauxproperty";//分录：辅助属性
	private static final String ENTRY_QYTY_NUMBERATOR = "entryqtynumerator";//分录：数量分子
	private static final String ENTRY_QYTY_DENOMINATOR = "entryqtydenominator";//分录：数量分母
			
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//已选字段（特征值）字段注册事件
	    TextEdit text = (TextEdit)this.getControl("fieldname");
	    // Both text fields open the field picker through click, so each needs this plugin as its
	    // click listener.
	    text.addClickListener(this);
	  //字段名称字段注册事件
	    TextEdit filedNameShow = (TextEdit)this.getControl("fieldnameshow");
	    filedNameShow.addClickListener(this);

        BasedataEdit featurerule = (BasedataEdit) getControl("featurerule");
        // The null check lets the form lack a featurerule control; when it is present,
        // beforeF7Select filters its lookup list so a rule picked in another configentity row
        // cannot be chosen again.
        if (featurerule != null) {
            featurerule.addBeforeF7SelectListener(this);
        }
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
	    String sourceFldKey = source.getKey();
	    // Either field opens the same picker; a business object must be chosen first, since its
	    // entity metadata is what the tree is built from.
	    if (("fieldname").equals(sourceFldKey)||("fieldnameshow").equals(sourceFldKey))
	    {//已选字段（特征值）字段 点击事件
	      DynamicObject dynamicObject = (DynamicObject) this.getModel().getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObject("bos_entityobject");
	      if (dynamicObject == null)
	      {
	        this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "FeatureDefinitionEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
	      }
	      else
	      {
	        //获取实体 编写插件获取实体
	        String name = dynamicObject.getString("number");
	        // The number of the chosen business object serves as the entity name for its metadata;
	        // the tree includes the primary key field and is pruned before it is shown.
	        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(name);
	        //重新构造树节点
	        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
	        parameter.setIncludePKField(Boolean.TRUE.booleanValue());
	        TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
	        filterSrcBillNode(srcBillNode);
	        //打开字段选择页面
	        showSelectFieldForm(srcBillNode);
	      }

	    }

	}

	/**
	 * 页面展示字段时候过滤节点
	 * @param srcBillNode
	 */
	private void filterSrcBillNode(TreeNode srcBillNode) {
	    // The root and the entry node stay in the tree but are disabled, so only the remaining
	    // leaf fields can be picked. A null tree is left alone.
	    if (srcBillNode == null) return ;
	    srcBillNode.setDisabled(Boolean.TRUE.booleanValue());
	    List<TreeNode> children = srcBillNode.getChildren();
	    Iterator<TreeNode> iterator = children.iterator();
	    //获取分录下的字段节点
	    List<TreeNode> treeEntrys = new ArrayList(2);
	    while (iterator.hasNext())
	    {
	      TreeNode treeNode = iterator.next();
	      String nodeId = treeNode.getId();
	      // Every top-level node other than the entry is removed through the iterator, which keeps
	      // the child list consistent while it is being walked.
	      if (("treeentryentity").equals(nodeId))
	      {
	        treeEntrys = treeNode.getChildren();
	        treeNode.setDisabled(Boolean.TRUE);
	      } else {
	        iterator.remove();
	      }
	    }
	    //获取到具体的行 只保留三个行 辅助属性、数量分子、数量分母
	    Iterator<TreeNode> treeIterator = treeEntrys.iterator();
	    while (treeIterator.hasNext())
	    {
	      TreeNode next = treeIterator.next();
	      String nextId = next.getId();
	      // Of the entry's fields only entryqtynumerator, entryqtydenominator and entryauxproperty
	      // survive; for example, an entry holding those three plus entryvalue ends up with the
	      // three.
	      if ((!("entryqtynumerator").equals(nextId)) && (!("entryqtydenominator").equals(nextId))) { if (!("entryauxproperty").equals(nextId)) {
	          treeIterator.remove();
	        }
	      }
	      if (("entryauxproperty").equals(nextId))
	      {
	        // Dropping the auxiliary property's children makes it a leaf, so the field itself is
	        // picked rather than one of its sub-properties.
	        next.setChildren(null);
	      }
	    }
	}

	/**
	 * 打开字段选择子页面
	 * @param srcBillNode
	 */
	private void showSelectFieldForm(TreeNode srcBillNode) {
	    FormShowParameter showParameter = new FormShowParameter();
	    showParameter.setFormId("botp_selectfield");
	    // The pruned tree travels to botp_selectfield as JSON in the treenodes custom parameter;
	    // the action id set below is what closedCallBack matches to handle the returned field key.
	    String nodesJson = SerializationUtils.toJsonString(srcBillNode);
	    showParameter.getCustomParams().put("treenodes", nodesJson);
	    //设置事件，传回给 pdm_featuredefinition
	    showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_featuredefinition"));
	    //设置打开方式
	    showParameter.getOpenStyle().setShowType(ShowType.Modal);
	    this.getView().showForm(showParameter);
	}

	/**
	 * 给字段选择框 配置回调事件
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt)
	{
	    super.closedCallBack(evt);
	    Object returnData = evt.getReturnData();
	    String actionId = evt.getActionId();
	    IFormView view = this.getView();
	    IDataModel model = this.getModel();
	    // The action id tells the three callers apart: pdm_featuredefinition comes from the field
	    // picker, itemselector from the selector opened by showAuxpropertySelect, and
	    // addentrycallback from the selector opened for newentry in beforeDoOperation.
	    if (StringUtils.equals(actionId, "pdm_featuredefinition"))
	    {
	      // A null return, as when the picker is closed without a choice, leaves fieldname
	      // untouched.
	      if (returnData == null) {
	        return;
	      }

	      // The value is set outside an init block, so the model raises the change and the
	      // fieldname branch of propertyChanged derives the feature type from the chosen field.
	      getModel().setValue("fieldname", returnData);
	      
	      //根据字段名更新字段名称
	      setFiledNameShow(returnData.toString());
	    }
	    else if (StringUtils.equals(actionId, "itemselector"))
	    {
	        // The itemselector result replaces all rows, while the newentry result only appends
	        // and keeps the rows already entered.
	        itemSelectorCallBack(view, model, returnData, true);
	    }
	    else if (StringUtils.equals(actionId, "addentrycallback"))
	    {
	        itemSelectorCallBack(view, model, returnData, false);
	    }
	    
	}
	  /**
	   * 根据字段名更新字段名称
	   * @param filedName
	   */
	  public void setFiledNameShow(String filedName) {
          // Only the three known field keys get a label; any other value, including the empty
          // string passed at load, leaves fieldnameshow as it is, though the control is still
          // refreshed.
          if (("entryauxproperty").equals(filedName)) {
              this.getModel().setValue("fieldnameshow", FeaturedefinitionConst.AUXPROP_NAME);
          }else if (("entryqtynumerator").equals(filedName)) {
           this.getModel().setValue("fieldnameshow", FeaturedefinitionConst.QTYNUMERATOR_NAME);
          }else if (("entryqtydenominator").equals(filedName)) {
           this.getModel().setValue("fieldnameshow", FeaturedefinitionConst.QTYDENOMINATOR_NAME);
          }
          this.getView().updateView("fieldnameshow");
	    
	  }    
	
	/**
	 * 在列表选择特征值选择框后 回调事件和在特征值值域列表中添加特征值数据后的回调事件的一部分
	 * @param view
	 * @param model
	 * @param returnData
	 * @param isClear
	 */
	private void itemSelectorCallBack(IFormView view, IDataModel model, Object returnData, boolean isClear)
	{
        //特征值值域选择后初始化表体数据
        Map<String, Object> returnDataMap = null;
        List<Map<String, Object>> dataList = new ArrayList(8);
        // The selector is expected to return a map whose datas entry is a list of row maps; any
        // other shape leaves the list empty, so with isClear the grid is emptied and nothing is
        // added.
        if (returnData instanceof Map)
        {
          returnDataMap = (Map<String, Object>)returnData;
          Object datas = returnDataMap.get("datas");
          if ((datas instanceof List)) {
            dataList = (List<Map<String, Object>>)datas;
          }
        }
        if (isClear)
        {
          DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
          entryEntity.clear();
        }
        //初始化数据插入表体
        writeAuxListToEntry(model, dataList);

        view.updateView("treeentryentity");

	}

	/**
	 * 向表格添加数据
	 * @param model
	 * @param dataList
	 */
	@SuppressWarnings("unchecked")
	private void writeAuxListToEntry(IDataModel model, List<Map<String, Object>> dataList)
	{
	    // Null or empty input returns before beginInit, so this method never leaves the model in
	    // init mode.
	    if ((dataList == null) || (dataList.isEmpty())) {
	      return;
	    }
	    if (model == null) {
	        return;
	      }
	      // Between beginInit and endInit the setValue calls below are not handled by
	      // propertyChanged, so validateData does not re-check values that came from the selector.
	      model.beginInit();
	      DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
	      // New rows go after the existing ones: with 3 rows already present and 2 returned, the
	      // values land in rows 3 and 4, each row being created just before it is filled.
	      int start = 0;
	      if (entryEntity != null) {
	        start = entryEntity.size();
	      }
	      for (int i = 0; i < dataList.size(); i++)
	      {
	        model.createNewEntryRow("treeentryentity");
	        Map<String, Object> dataMap = (Map<String, Object>)dataList.get(i);
	        // These map keys match those built by resolveAuxpropertyDOC, and entryid carries the
	        // source record's id into featurevalueid.
	        Object entryValue = dataMap.get("entryvalue");
	        Object entryValueName = dataMap.get("entryvaluename");
            Object entryid = dataMap.get("entryid");
	        model.setValue("entryvalue", entryValue, start + i);
	        model.setValue("entryvaluename", entryValueName, start + i);
            model.setValue("featurevalueid", entryid, start + i);
            
	        // Rows filled from a selector are locked so their value and name cannot be typed over.
	        getView().setEnable(false, start + i, new String[] { "entryvalue" });
	        getView().setEnable(false, start + i, new String[] { "entryvaluename" });
	      }
	      model.endInit();

	      model.updateCache();
	}
	
	@Override
	  public void beforeDoOperation(BeforeDoOperationEventArgs args)
	  {
	    super.beforeDoOperation(args);
	    FormOperate operate = (FormOperate)args.getSource();
	    String operateKey = operate.getOperateKey();
	    IDataModel model = this.getModel();
	    IFormView view = this.getView();
	    Object featureType = model.getValue("featuretype");
	//未选中选字段进行批量填行，进行特殊处理
	    if ((StringUtils.equals("newentry", operateKey)) && 
	      (featureType instanceof String) && 
	      (StringUtils.equals("C", String.valueOf(featureType))))
	    {
	//通过辅助核算项维度获取特征值值域，然后调用选择
	      Object auxpropetryObj = model.getValue("bd_auxproperty");
	      DynamicObjectCollection auxpropetryDOC = null;
	      if (auxpropetryObj != null) {
	        auxpropetryDOC = queryFeatureData((DynamicObject)auxpropetryObj);
	      }
	      List<Map<String, Object>> paramData = resolveAuxpropertyDOC(auxpropetryDOC);
	      // For type C, adding a row opens the value selector over all values of the chosen
	      // auxiliary property, with a select count of -1 instead of the 50 used by
	      // showAuxpropertySelect; the result returns under addentrycallback, so chosen values are
	      // appended.
	      showFeatureValueSelectForm(paramData, -1, true, false, "addentrycallback");
	      // Cancelling stops the standard newentry from inserting an empty row; when no auxiliary
	      // property is set the selector still opens, with an empty list.
	      args.setCancel(true);
	      return;
	    }
	  }
	
	
	//监听字段值更改
	@SuppressWarnings("unchecked")
	@Override
	  public void propertyChanged(PropertyChangedArgs e)
	  {
	    super.propertyChanged(e);
	    IDataModel model = this.getModel();
	    super.propertyChanged(e);
	    ChangeData[] changeData = e.getChangeSet();
	    String fieldKey = e.getProperty().getName();
	    // Each branch handles one changed field; the length, precision, type, default, number and
	    // value branches read only the first entry of the change set.
	    if (StringUtils.equals("entryvalue", fieldKey))
	    {
	      validateData(changeData);
	    } else {
	      if (StringUtils.equals("length", fieldKey))
	      {
	        ChangeData data = changeData[0];
	        Object obj = data.getNewValue();
	        BigDecimal strLenth = BigDecimal.ZERO;
	        if (obj != null) {
	          strLenth = new BigDecimal(obj.toString());
	        }
	        DynamicObjectCollection col = this.getModel().getEntryEntity("treeentryentity");
	        for (DynamicObject entryObj : col)
	        {
	          // seq is 1-based, so seq - 1 is the row index setValue needs; each trim runs in its
	          // own init block so the shortened value is not passed to validateData again.
	          int seq = entryObj.getInt("seq");
	          String entryVal = entryObj.getString("entryvalue");
	          // A longer value is cut to the length: length 3 turns "ABCDE" into "ABC". A cleared
	          // length (0) leaves the values as they are.
	          if ((entryVal != null) && (strLenth.intValue() > 0) && (entryVal.length() > strLenth.intValue()))
	          {
	            model.beginInit();
	            model.setValue("entryvalue", entryVal.substring(0, strLenth.intValue()), seq - 1);
	            model.endInit();
	          }
	        }
	        this.getView().updateView("treeentryentity");
	      }
	      else
	      {
	        if (StringUtils.equals("precision", fieldKey))
	        {
	          ChangeData data = changeData[0];
	          Object obj = data.getNewValue();
	          BigDecimal precision = BigDecimal.ZERO;
	          if (obj != null) {
	            // An empty precision becomes 0, so values are rounded to whole numbers; for
	            // example, 2.6 becomes 3.
	            precision = new BigDecimal(obj.toString());
	          }
	          DynamicObjectCollection col = this.getModel().getEntryEntity("treeentryentity");
	          for (DynamicObject entryObj : col)
	          {
	            int seq = entryObj.getInt("seq");
	            Object objVal = entryObj.get("entryvalue");
	            // Empty cells are skipped and stay empty.
	            if (objVal == null) {}
	            else
	            {
	              String objValStr = objVal.toString();
	              
	              // While negatives are allowed the pattern takes a leading minus sign, as the value
	              // check in validateData does.
	              if (objValStr.matches(Boolean.TRUE.equals(model.getValue("isallownegative")) ? "-?\\d+\\.?\\d*" : "\\d+\\.?\\d*"))
	              {
	                BigDecimal entryVal = entryObj.getBigDecimal("entryvalue");
	                // Rounding mode 4 is ROUND_HALF_UP: with the new precision 1, an entry value
	                // of 2.35 becomes 2.4. Values that do not match, such as "abc" (or "-5" while
	                // negatives are not allowed), are cleared instead of rounded.
	                entryVal = entryVal.setScale(precision.intValue(), 4);
	                model.beginInit();
	                model.setValue("entryvalue", entryVal, seq - 1);
	                model.endInit();
	              } else {
	                model.beginInit();
	                model.setValue("entryvalue", null, seq - 1);
	                model.endInit();
	              }
	            }
	          }
	          this.getView().updateView("treeentryentity");
	        }
	        else if (StringUtils.equals("featuretype", fieldKey))
	        {
	          //删除已经输入的行
	          DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
	          // Rows entered under the previous type are discarded before the new type's required
	          // marks, rows and visible fields are set up.
	          DynamicObjectCollection colls = dataEntity.getDynamicObjectCollection("treeentryentity");
	          colls.clear();
	          setIsMust();
	          //特征类型更改后，重新显示对应的内容
	          Object newObj = changeData[0].getNewValue();
	          
	          
	          Object auxpropetryObj = model.getValue("bd_auxproperty");
	          
	          model.beginInit();
	          setAuxiliaryAttr(newObj, auxpropetryObj);
	          String featureType = newObj == null ? "" : newObj.toString();
	            //显示对应的字段
	            setVisibleField(featureType);
	          //将字段名称删除
	          this.getModel().setValue("fieldname",  null);
	          getView().updateView("fieldname");
	          this.getModel().setValue("fieldnameshow",  null);
	          getView().updateView("fieldnameshow");
	          this.getView().setEnable(Boolean.valueOf(true), new String[] { "deleteentry" });
	          this.getView().setEnable(Boolean.valueOf(true), new String[] { "newentry" });
	          this.getView().setEnable(Boolean.valueOf(true), new String[] { "insertentry" });
	          model.endInit();
	          model.updateCache();
	          
	          this.getView().updateView("treeentryentity");
	        }
	        else if (StringUtils.equals("isdefaultvalue", fieldKey))
	        {
	          Object newObj = changeData[0].getNewValue();
	          // Ticking one row's default unticks every other row, while unticking leaves the
	          // others as they are; with three rows and row 1 ticked, rows 0 and 2 become false.
	          int rowIndex = changeData[0].getRowIndex();
	          Boolean isreplace = Boolean.FALSE;
	          if ((newObj instanceof Boolean)) {
	            isreplace = (Boolean)newObj;
	          }
	          if (isreplace.booleanValue()) {
	            changeIsDefault(rowIndex, false);
	          }
	          this.getView().updateView("treeentryentity");
	        }
	        else if (StringUtils.equals("number", fieldKey))
	        {
	          //编码不能全是数字,因此需要进行正则验证
	          String regex = "^(?![0-9]+$)(?![_]+$)[A-Za-z0-9_-]+$";
	          
	          
	          // The regex lookaheads reject a code made only of digits or only of underscores, and
	          // its class admits letters, digits, _ and -; for example, 123 and ___ are rejected
	          // while AB_1 and A-2 pass.
	          Object oldValue = changeData[0].getOldValue();
	          
	          Object newValue = changeData[0].getNewValue();
	          // A rejected code is put back to its previous value inside an init block, so the
	          // revert does not re-enter this branch; values that are not Strings are not checked.
	          if ((newValue instanceof String) && (!Pattern.matches(regex, String.valueOf(newValue))))
	          {
	            model.beginInit();
	            model.setValue("number", oldValue);
	            model.endInit();
	            getView().updateView("number");
	            getView().showTipNotification(ResManager.loadKDString("“编码”只可以输入字母、阿拉伯数字+下划线“_”+“-”，且不能输入纯数字、纯下划线或纯“-”。", "FeatureDefinitionEditPlugin_3", "bd-mpdm-formplugin", new Object[0]));
	            
	  
	            return;
	          }
	        }
	        else
	          if ((StringUtils.equals("featurerule", fieldKey)) || (StringUtils.equals("entryconfigrule", fieldKey)))
	          {
	            //配置规则字段变更不做处理
	          }
	          else
	          {
	            // Choosing another auxiliary property replaces all rows with its values, as long
	            // as the type is C and no field is chosen.
	            if (StringUtils.equals("bd_auxproperty", fieldKey))
	            {
	              Object featureTypePbj = this.getModel().getValue("featuretype");
	              Object auxObj = changeData[0].getNewValue();
	              //删除已经输入的行
	              DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
	              DynamicObjectCollection colls = dataEntity.getDynamicObjectCollection("treeentryentity");
	              colls.clear();
	              model.beginInit();
	              setAuxiliaryAttr(featureTypePbj, auxObj);
	              model.endInit();
	              getView().updateView("treeentryentity");
	            }
	            else if ("fieldname".equals(fieldKey)) {
	            //由于选择字段返回的触发事件
	              relationHandleFeatureType(changeData);
	            }
                else if ("fieldnameshow".equals(fieldKey)) {
                    //由于选择字段名称返回的触发事件
                     Object newValue = changeData[0].getNewValue();
                     // Clearing the shown name also clears the stored field outside an init block,
                     // so the fieldname branch then deletes the rows and enables the row buttons.
                     if(StringUtils.isBlank(newValue)) {
                          model.setValue("fieldname", "");
                          this.getView().updateView("fieldname");
                     }
                  }
	            return;
	          }
	        }
	      
	    }

	  }
	
	/**
	 * 由于选择字段返回的触发事件
	 * @param changeData
	 */
    private void relationHandleFeatureType(ChangeData[] changeData) {
        // Runs when fieldname changes. The type is set while the model is in init mode, so the
        // featuretype branch of propertyChanged does not run, and its steps (required marks, rows,
        // visibility) are repeated here instead.
        if(null == changeData) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.beginInit();
        for (int i = 0; i < changeData.length; i++) {
            ChangeData changeDatum = changeData[i];
            Object filedNameNew = changeDatum.getNewValue();//新的字段名
          //删除已经输入的行
            model.deleteEntryData("treeentryentity");
            if(StringUtils.isNotBlank(filedNameNew)) {
                // Records in the page cache that the type was set from the chosen field.
                this.getPageCache().put("isrelationupdate", "1");
                //根据字段名选择特征类型
                if (("entryauxproperty").equals(filedNameNew.toString())) {
                    model.setValue("featuretype", "C");
                }else if (("entryqtynumerator").equals(filedNameNew.toString())) {
                 model.setValue("featuretype", "B");
                }else if (("entryqtydenominator").equals(filedNameNew.toString())) {
                 model.setValue("featuretype", "B");
                }
                view.updateView("featuretype");
                view.updateView("fieldname");

                setIsMust();
                //特征类型更改后，重新显示对应的内容
                String featureType = model.getValue("featuretype") == null ? "" : model.getValue("featuretype").toString();
                Object auxpropetryObj = model.getValue("bd_auxproperty");
                model.beginInit();
                setAuxiliaryAttr(featureType, auxpropetryObj);
                //显示对应的字段
                setVisibleField(featureType);
                // With a field chosen, the rows follow from it, so adding, inserting and deleting
                // rows are disabled; clearing the field enables them again.
                view.setEnable(false, new String[] { "deleteentry" });
                view.setEnable(false, new String[] { "newentry" });
                view.setEnable(false, new String[] { "insertentry" });
            }
            else {
                view.setEnable(true, new String[] { "deleteentry" });
                view.setEnable(true, new String[] { "newentry" });
                view.setEnable(true, new String[] { "insertentry" });
            }
            
            
            
            view.updateView("treeentryentity");
        }
        
        model.endInit();
        
        
    }

	/**
	 * 根据特征类型控制显示特征值长度，辅助属性，业务对象控件
	 * @param featureType
	 */
	private void setVisibleField(String featureType) {
	    // Each type shows its own settings and hides the others: B shows the negative flag and
	    // precision, A shows length, C the auxiliary property and D the business object.
	    // isvalueshow is shown only for D and E, and isvaluemust ends up visible for every type.
	    // An empty type hides each type-specific field.
	    IFormView view = this.getView();
	    //数值型特征值类，显示是否可为负和精确度，否则隐藏
	    if ("B".equals(featureType))
	    {
	      view.setVisible(true, new String[] { "isallownegative" });
	      view.setVisible(true, new String[] { "precision" });
	    } else {
	      view.setVisible(false, new String[] { "isallownegative" });
	      view.setVisible(false, new String[] { "precision" });
	    }
	    //设置长度
	    if ("A".equals(featureType)) {
	      view.setVisible(true, new String[] { "length" });
	    } else {
	      view.setVisible(false, new String[] { "length" });
	    }
	    //设置辅助核算项
	    if ("C".equals(featureType)) {
	      view.setVisible(true, new String[] { "bd_auxproperty" });
	    } else {
	      view.setVisible(false, new String[] { "bd_auxproperty" });
	    }
	    //设置业务数据下拉
	    if ("D".equals(featureType)) {
	      view.setVisible(true, new String[] { "bos_entityobject" });
	    } else {
	      view.setVisible(false, new String[] { "bos_entityobject" });
	    }
	    //设置是否默认为值显示
	    if (("D".equals(featureType)) || ("E".equals(featureType))) {
	      view.setVisible(true, new String[] { "isvaluemust" });
	      view.setVisible(true, new String[] { "isvalueshow" });
	    } else {
	      view.setVisible(false, new String[] { "isvalueshow" });
	    }
	    view.setVisible(true, new String[] { "isvaluemust" });
	}

	
  /**
   * 特征类型更改后，重新显示对应的内容
   * @param featureTypePbj
   * @param auxpropetryObj
   */
  @SuppressWarnings("unchecked")
  private void setAuxiliaryAttr(Object featureTypePbj, Object auxpropetryObj)
  {
    IDataModel model = getModel();
    IFormView view = getView();
    // Values are filled only for type C with no field chosen; when a field drives the rows, as set
    // by relationHandleFeatureType, nothing is written.
    String filedName = model.getValue("fieldname") == null ? "" : model.getValue("fieldname").toString();
    if (((featureTypePbj instanceof String)) && 
      (StringUtils.equals("C", String.valueOf(featureTypePbj)) && StringUtils.isEmpty(filedName)))
    {
      // Without a chosen auxiliary property, or when the query finds nothing, the rows stay empty.
      if (!(auxpropetryObj instanceof DynamicObject)) {
        return;
      }
      DynamicObject auxpropetry = (DynamicObject)auxpropetryObj;
      
      DynamicObjectCollection auxproperty = queryFeatureData(auxpropetry);
      if ((auxproperty == null) || (auxproperty.isEmpty())) {
        return;
      }
      // Above 50 values the user picks them in the selector, with a select count of 50; for
      // example, 120 values open the selector, while 30 are written straight into 30 rows.
      if (auxproperty.size() > 50) {
        showAuxpropertySelect(auxproperty,50);
      } else {
        writeAuxpropertyToEntry(model, auxproperty);
      }
    }
  }

  /**
   * 调用查询语句，获取特征类型对应的值，如果根据特征类型不同调用不同的查询语句
   * 调用着需防止读出记录过大
   * @param auxpropetry 查询辅助属性
   * @return
   */
  private DynamicObjectCollection queryFeatureData(DynamicObject auxpropetry)
  {
    // Returns null, not an empty collection, when no property is given, its source is missing, the
    // value type is neither 1 nor 2, or a base-data query throws KDBizException; callers check for
    // null.
    DynamicObjectCollection auxpropertyDOC = null;
    if (auxpropetry == null) {
      return auxpropertyDOC;
    }
    String valueType = auxpropetry.getString("valuetype");
    
    // Only records with status C and enable 1 are read, each with id, number and name.
    QFilter statusQFilter = new QFilter("status", "=", "C");
    
    
    QFilter enableQFilter = new QFilter("enable", "=", "1");
    //值来源为基础资料
    if (StringUtils.equals("1", valueType))
    {
      DynamicObject valuesource = auxpropetry.getDynamicObject("valuesource");
      if (valuesource == null) {
        return auxpropertyDOC;
      }
      // For value type 1 the source base data's number names the entity queried; a KDBizException
      // is caught and leaves the result null.
      String number = valuesource.getString("number");
      try {
        auxpropertyDOC = QueryServiceHelper.query(number, "id,number,name", 
          new QFilter[] { statusQFilter, enableQFilter });
      }
      catch (KDBizException e) {}
    }
    //值来源为辅助资料
    else if (StringUtils.equals("2", valueType))
    {
      DynamicObject assistanttype = auxpropetry.getDynamicObject("assistanttype");
      if (assistanttype == null) {
        return auxpropertyDOC;
      }
      // For value type 2 the assistant data details are filtered by group, using the assistant
      // type's id.
      long assistenTypePK = assistanttype.getLong("id");
      QFilter groupQFilter = new QFilter("group", "=", Long.valueOf(assistenTypePK));
      auxpropertyDOC = QueryServiceHelper.query("bos_assistantdata_detail", "id,number,name", new QFilter[] { statusQFilter, enableQFilter, groupQFilter });
    }
    
    return auxpropertyDOC;
  }
  
  /**
   * 若选择特征值从特征值值域选择，则需要打开一个小的核选框实现特征值的选择
   * @param auxpropertyDOC  查询获取的数据
   * @param selectRowCount 选择特征值的数量
   */
  private void showAuxpropertySelect(DynamicObjectCollection auxpropertyDOC, int selectRowCount)
  {
    if (auxpropertyDOC == null) {
      return;
    }
    List<Map<String, Object>> paramData = resolveAuxpropertyDOC(auxpropertyDOC);
    // The itemselector action makes closedCallBack replace every row with the chosen values.
    showFeatureValueSelectForm(paramData, selectRowCount, true, false, "itemselector");
  }
  
  /**
   * 将查询出的辅助属性明细数据，整理成[{     entryvalue:"ab",     entryvaluename:"name1"   },
   *           {    entryvalue:"bd",      entryvaluename:"name2"   }]
   *      格式作为传参使用
   * @param auxpropertyDOC
   * @return
   */
  private List<Map<String, Object>> resolveAuxpropertyDOC(DynamicObjectCollection auxpropertyDOC)
  {
    // Null input and null records add nothing, so the result is never null; each record maps
    // number to entryvalue, name to entryvaluename and id to entryid, the keys writeAuxListToEntry
    // reads back.
    List<Map<String, Object>> paramData = new ArrayList();
    if (auxpropertyDOC == null) {
      return paramData;
    }
    for (int i = 0; i < auxpropertyDOC.size(); i++)
    {
      DynamicObject auxpropertyDO = (DynamicObject)auxpropertyDOC.get(i);
      if (auxpropertyDO != null)
      {
        long entryPK = auxpropertyDO.getLong("id");
        String entryValue = auxpropertyDO.getString("number");
        String entryvalueName = auxpropertyDO.getString("name");
        Map<String, Object> auxMap = new HashMap(4);
        auxMap.put("entryvalue", entryValue);
        auxMap.put("entryvaluename", entryvalueName);
        auxMap.put("entryid", entryPK);
        paramData.add(auxMap);
      }
    }
    return paramData;
  }
  
  /**
   * 打开一个列表框，让用户选择特征值，paramData数据直接显示在列表中，让用户进行核选
   * @param paramData  用于查询具体的特征值
   * @param selectRowCount
   * @param isAllowMulValue
   * @param isEdit
   * @param callBackName
   */
  private void showFeatureValueSelectForm(List<Map<String, Object>> paramData, int selectRowCount, boolean isAllowMulValue, boolean isEdit, String callBackName)
  {
    // The form id goes into the same map as the list and the flags, and createFormShowParameter
    // builds the show parameter from that map; callBackName becomes the action id that
    // closedCallBack dispatches on.
    Map<String, Object> params = new HashMap();
    params.put("list", paramData);
    params.put("selectrowcount", Integer.valueOf(selectRowCount));
    params.put("isedit", Boolean.valueOf(isEdit));
    params.put("isallowmulvalue", Boolean.valueOf(isAllowMulValue));
    //特征值选择表单
    params.put("formId", "mpdm_featurevalselector");
    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCloseCallBack(new CloseCallBack(this, callBackName));
    getView().showForm(showParameter);
  }
  


  /**
   * 向表格中插入辅助属性
   * @param model
   * @param auxproperty
   */
  private void writeAuxpropertyToEntry(IDataModel model, DynamicObjectCollection auxproperty)
  {
    // Rows are written at index i, the record's position, so the grid must be empty on entry; the
    // callers that reach this method clear the rows first.
    if ((model == null) || (auxproperty == null)) {
      return;
    }
    for (int i = 0; i < auxproperty.size(); i++)
    {
      DynamicObject auxDO = (DynamicObject)auxproperty.get(i);
      if (auxDO != null)
      {
	          String number = auxDO.getString("number");
	          String name = auxDO.getString("name");
            String auxID = auxDO.getString("id");
					    	model.createNewEntryRow("treeentryentity");
				        model.setValue("entryvalue", number, i);
				        model.setValue("entryvaluename", name, i);
                model.setValue("featurevalueid", auxID, i);
				        // The values come from the auxiliary property, so the value and name cells
				        // are locked.
				        getView().setEnable(Boolean.valueOf(false), i, new String[] { "entryvalue" });
				        getView().setEnable(Boolean.valueOf(false), i, new String[] { "entryvaluename" });
      }
    }
  }
  

  
  /**
   * 下层数据分录中的而维度检查不能重复填写,
   * 用户在任意配置分录的配置维度填写的值，不应该重复，本方法用于检查是否有重复值
   * @param model 模型
   * @param changeDatum changeDatum.getNewValue()获取的是辅助项目基础资料
   * @param configEntityFlag 检测的实体
   * @param ruleField 检测的规则字段字段
   */
  public void checkEntryRule(IDataModel model,ChangeData changeDatum, String configEntityFlag,String ruleField) {
      //配置分录
      DynamicObjectCollection configEntity = model.getEntryEntity(configEntityFlag);
      // Only a new DynamicObject value is checked; a cleared rule passes. The row being edited is
      // skipped by comparing seq - 1 with rowIndex.
      Object oldValue = changeDatum.getOldValue();
      Object newValue = changeDatum.getNewValue();
      int rowIndex = changeDatum.getRowIndex();
      //用于保存被新加入行的值
      DynamicObject ruleDO= null;
      if (null != newValue && newValue instanceof DynamicObject) {
          ruleDO = (DynamicObject)newValue;
          for (DynamicObject configDO : configEntity) {
              if (configDO == null) {
                  continue;
              }
              DynamicObject featureRuleDO = configDO.getDynamicObject(ruleField);//从第一行开始一个个获取，然后判断
              if (featureRuleDO == null) {
                  continue;
              }
              int seq = configDO.getInt("seq");
              long rulePKValue = ruleDO.getLong("id");
              long featureRulePK = featureRuleDO.getLong("id");
              
              // On a match in another row, the edited row gets its old value back and a message
              // names the duplicate rule's number; checking stops at the first duplicate. For
              // example, with rules 10 and 20 in rows 0 and 1, choosing 10 in row 1 restores 20
              // there.
              if (seq-1!=rowIndex && rulePKValue == featureRulePK) {
                model.setValue(ruleField, oldValue, rowIndex);
                getView().updateView("configentity");
                getView().updateView("treeentryentity");
                String number = ruleDO.getString("number");
                // The message text depends on which entry was checked: the value grid or the
                // configuration entry.
                if (StringUtils.equals(configEntityFlag, "treeentryentity")) {
                  getView().showTipNotification(String.format(ResManager.loadKDString("特征值第%1$s行中的配置规则%2$s重复，请修改。", "FeatureDefinitionEditPlugin_5", "bd-mpdm-formplugin", new Object[0]),
                    new Object[] { Integer.valueOf(rowIndex), number }));
                }
                else {
                  getView().showTipNotification(String.format(ResManager.loadKDString("配置规则第%1$s行中的配置规则%2$s重复，请修改。", "FeatureDefinitionEditPlugin_4", "bd-mpdm-formplugin", new Object[0]),
                    new Object[] { Integer.valueOf(rowIndex), number }));
                }
                return;
              }
          }
      }
  }
  
  /**
   * 根据主线插入的行，将其他行的默认不同选中
   * @param rowIndex
   * @param isDefault
   */
  public void changeIsDefault(int rowIndex, boolean isDefault)
  {
    IDataModel model = getModel();
    DynamicObjectCollection entrys = model.getEntryEntity("treeentryentity");
    // With no rows or one row there is nothing to untick; each write below runs in its own init
    // block so the isdefaultvalue branch is not re-entered.
    if ((entrys.isEmpty()) || (entrys.size() <= 1)) {
      return;
    }
    for (int i = 0; i < entrys.size(); i++) {
      if (i != rowIndex)
      {
        model.beginInit();
        model.setValue("isdefaultvalue", Boolean.valueOf(isDefault), i);
        model.endInit();
      }
    }
  }
  @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
      //判断是否需要显示必填标记
        setIsMust();
        setButtonIsEdit();
        setRelationFieldShow();
        afterBindShowEdit();
    }
    
  /**
   * 初始化显示特征值长度，辅助属性，业务对象控件
   */   
    private void afterBindShowEdit() {
        IDataModel model = this.getModel();
        String featureType = model.getValue("featuretype") == null ? "" : model.getValue("featuretype").toString();
        setVisibleField(featureType);
    }

   /**
    * 初始化设置字段名称
    */
    private void setRelationFieldShow() {
        IDataModel model = this.getModel();
        String filedName = model.getValue("fieldname") == null ? "" : model.getValue("fieldname").toString();
        setFiledNameShow(filedName);
    }

  /**
   * 初始化，给按钮一个合适的样式
   */
    private void setButtonIsEdit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String filedName = model.getValue("fieldname") == null ? "" :  model.getValue("fieldname").toString();
        // A stored field means the rows come from it, so the same three buttons are disabled as in
        // relationHandleFeatureType.
        if(StringUtils.isNotEmpty(filedName)) {
            view.setEnable(false, new String[] { "deleteentry" });
            view.setEnable(false, new String[] { "newentry" });
            view.setEnable(false, new String[] { "insertentry" });
        }else {
            view.setEnable(true, new String[] { "deleteentry" });
            view.setEnable(true, new String[] { "newentry" });
            view.setEnable(true, new String[] { "insertentry" });
        }
    }

    /**
     * Sets required marks from the feature type: A requires length; B requires precision and the
     * negative flag and hides the value name; C requires the auxiliary property; D requires the
     * field and the business object. An empty type leaves these optional, with the value name
     * shown and required.
     */
    private void setIsMust() {
        Object featuretypeObj = this.getModel().getValue("featuretype");
        String featuretype = featuretypeObj == null ? "" : featuretypeObj.toString();
        FieldEdit length = (FieldEdit)this.getView().getControl("length");
        FieldEdit precision = (FieldEdit)this.getView().getControl("precision");
        FieldEdit auxproperty = (FieldEdit)this.getView().getControl("bd_auxproperty");
        FieldEdit fieldname = (FieldEdit)this.getView().getControl("fieldname");
        FieldEdit entityobject = (FieldEdit)this.getView().getControl("bos_entityobject");
        FieldEdit entryvaluename = (FieldEdit)this.getView().getControl("entryvaluename");
        FieldEdit allowNegative = (FieldEdit)this.getView().getControl("isallownegative");
        if (StringUtils.equals(featuretype, "A")) {
            length.setMustInput(Boolean.TRUE);
        }else {
            length.setMustInput(Boolean.FALSE);
        }
        if (StringUtils.equals(featuretype, "B")) {
            precision.setMustInput(Boolean.TRUE);
            entryvaluename.setVisible("entryvaluename", false);
            entryvaluename.setMustInput(Boolean.FALSE);
            allowNegative.setMustInput(Boolean.TRUE);
        }else {
            precision.setMustInput(Boolean.FALSE);
            entryvaluename.setVisible("entryvaluename", true);
            entryvaluename.setMustInput(Boolean.TRUE);
            allowNegative.setMustInput(Boolean.FALSE);
        }
        if (StringUtils.equals(featuretype, "C")) {
            auxproperty.setMustInput(Boolean.TRUE);
        }else {
            auxproperty.setMustInput(Boolean.FALSE);
        }
        if (StringUtils.equals(featuretype, "D")) {
            fieldname.setMustInput(Boolean.TRUE);
            entityobject.setMustInput(Boolean.TRUE);
        }else {
            fieldname.setMustInput(Boolean.FALSE);
            entityobject.setMustInput(Boolean.FALSE);
        }
    }
    
    
  /**
   * 验证特征值值域是否符合设定信息
   * @param changeDataArray
   */
  private void validateData(ChangeData[] changeDataArray)
  {
    // Only the first change is checked, and null input passes. Length and precision count only
    // when the model holds them as Integer; otherwise they stay 0.
    ChangeData changeData = changeDataArray[0];
    int index = changeData.getRowIndex();
    Object obj = changeData.getNewValue();
    if ((obj == null) || (obj == "")) {
      return;
    }
    String featuretype = (String)this.getModel().getValue("featuretype");
    
    Object lengthObj = this.getModel().getValue("length");
    int length = 0;
    if ((lengthObj instanceof Integer)) {
      length = ((Integer)lengthObj).intValue();
    }
    Object precisionObj = this.getModel().getValue("precision");
    int precision = 0;
    if ((precisionObj instanceof Integer)) {
      precision = ((Integer)precisionObj).intValue();
    }
    //字段类型
    if (StringUtils.equals("A", featuretype))
    {
      String newVal = (String)obj;
      // A length field that is empty or not an Integer leaves length at 0, and then the value is
      // kept as typed. Setting the value again here fires propertyChanged a second time with
      // the shorter value, which then passes this check.
      if (length > 0 && newVal.length() > length) {
        this.getModel().setValue("entryvalue", newVal.substring(0, length), index);
        
        getView().showTipNotification(ResManager.loadKDString("字符长度不能超过设定长度。", "FeatureDefinitionEditPlugin_1", "bd-mpdm-formplugin", new Object[0]));
        return;
      }
    }
    else
    {
      //数值类型
      if (!StringUtils.equals("B", featuretype)) {
        // Types other than A and B are not checked.
        return;
      }
      Object isAllowNegative = this.getModel().getValue("isallownegative", index);
      String userRegex;
      // With negatives allowed, a leading minus is accepted. 3. and 12.5 match, while .5 and 1e3
      // do not, nor does -2 with negatives off; a value that fails is cleared.
      if (((isAllowNegative instanceof Boolean)) && (Boolean.parseBoolean(String.valueOf(isAllowNegative)))==true) {
        userRegex = "^(-)?\\d+\\.?\\d*$";
      } else {
        userRegex = "^\\d+\\.?\\d*$";
      }
      if (!Pattern.matches(userRegex, obj.toString()))
      {
        this.getModel().setValue("entryvalue", null, index);
        
        getView().showTipNotification(ResManager.loadKDString("请输入数值。", "FeatureDefinitionEditPlugin_2", "bd-mpdm-formplugin", new Object[0]));
        return;
      }
      BigDecimal newVal = new BigDecimal(obj.toString());
      
      // Matching values are rounded half-up to the precision and written back to the same row;
      // with precision 2, 1.005 becomes 1.01 and 7 becomes 7.00.
      newVal = newVal.setScale(precision, 4);
      this.getModel().setValue("entryvalue", newVal, index);
    }
  }
  
  
  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
      String propName = e.getProperty().getName();
      IDataModel model = this.getModel();
      int row = e.getRow();
      IFormView view = this.getView();

      // Only the featurerule lookup is filtered, and the filter is added to the list's existing
      // filters.
      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      // 基础资料过滤
      switch (propName) {
          case "featurerule":
              QFilter qFilter = this.beforeF7SelectFeatureValue(model, row);
              if (null != qFilter) {
                  showParameter.getListFilterParameter().getQFilters().add(qFilter);
              }
              break;

          default:
              break;
      }
  }
  
  /**
   * 添加基础资料选择的过滤条件，已经在前面行选择过的配置规则不能被重复选择
   * @param model
   * @param row
   * @return
   */
  private QFilter beforeF7SelectFeatureValue(IDataModel model, int row) {
      if (null == model) {
          return null;
      }
      // Rules picked in other configentity rows are collected; the row being edited is skipped so
      // its current rule stays selectable. For example, rows with rules 10, 20 and none, with row
      // 1 being edited, give id not in {10}.
      DynamicObjectCollection configEntityDO = (DynamicObjectCollection)model.getEntryEntity("configentity");
      if (null == configEntityDO) {
          return null;
      }
      Set<Object> pkValueSet = new HashSet<Object>(4);
      for (int i = 0; i < configEntityDO.size(); i++) {
          if (i == row) {
              continue;
          }
          DynamicObject configDO = (DynamicObject)configEntityDO.get(i);
          if (null == configDO) {
              continue;
          }
          DynamicObject featureRuleDO = configDO.getDynamicObject("featurerule");
          if (null == featureRuleDO) {
              continue;
          }
          pkValueSet.add(featureRuleDO.getPkValue());
      }
      
      // With nothing to exclude, null is returned and beforeF7Select adds no filter.
      if (null == pkValueSet || pkValueSet.isEmpty()) {
          return null;
      }
      return new QFilter("id", "not in", pkValueSet);
  }
}
