/*
 * Keeps a header total of per-row hours on a maintenance plan card, writes a snapshot copy of the
 * card to a separate history entity after a save or submit that changed data, and opens those
 * snapshots for viewing. beforeDoOperation records in the page cache whether the model had
 * changes, and afterDoOperation reads that flag, so a snapshot depends on both handlers running in
 * that order. The "viewphoto" operation is cancelled for an unsaved card; otherwise it opens a
 * selection page, and closedCallBack opens the chosen snapshot read-only with navigation across
 * all of the card's versions.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MaintenancePlanEditPlugin extends AbstractBillPlugIn {

	/**
	 * The card entity's metadata decides which fields are copied; the snapshot entity below is
	 * filled using those same field keys.
	 */
	private static String DATA_ENTITY = "mpdm_maintenanceplan";
	private static String FASTPHOTO_ENTITY = "mpdm_maintenanceplan_h";
	private static DateFormat df = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static final String CONFIRM = "btnok";
	private static final String ANALYSIS = "analysis";
	/**
	 * Serves both as the action id when the selection page is opened and as the key closedCallBack
	 * uses to recognise its return.
	 */
	private static final String MPDM_PHOTOSELECT = "mpdm_mentaincardselect";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		e.getChangeSet();

		String[] parentnoArr ={};
		IDataModel model = this.getModel();
		Integer entryRowCount = 0;
		switch (propertyName) {
			case "sumhours":
				//累计拆装时间总计
				entryRowCount = model.getEntryRowCount("entryentity");
				BigDecimal totalhours = BigDecimal.ZERO;
				for (int i = 0; i < entryRowCount; i++) {
					BigDecimal value = (BigDecimal) this.getModel().getValue("sumhours", i);
					totalhours = totalhours.add(value);

				}
				this.getModel().setValue("dismounthours", totalhours);
				break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		//选图返回主文件id参数MPDM_PHOTOSELECT
		if(MPDM_PHOTOSELECT.equals(actionId) && returnData instanceof Map) {
			IDataModel model = this.getModel();
			Map<String,Object> photoAttr = (Map<String, Object>) returnData;
			String operatekey = (String) photoAttr.get("operatekey");

			// maxphotoid is the snapshot that gets opened; for an analysis request, cphotoid is
			// passed both as itself and as minphotoid so the page can compare the two.
			Long maxphotoid = (Long) photoAttr.get("maxphotoid");
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("formId", FASTPHOTO_ENTITY);
			//打开对比 传递参数
			if(ANALYSIS.equals(operatekey)){
				paramMap.put("cphotoid",photoAttr.get("cphotoid"));
				paramMap.put("maxphotoid",maxphotoid.toString());
				paramMap.put("minphotoid",photoAttr.get("cphotoid"));
				paramMap.put("analysis",ANALYSIS);
			}
			BillShowParameter createBillShowParam = SelectCardPhotoMain.createBillShowParam(FASTPHOTO_ENTITY, maxphotoid, ShowType.MainNewTabPage);
			// 通过卡片id,查询历史快照集合数据ID
			QFilter filter = new QFilter("cardid", "=", model.getDataEntity().getPkValue());
			List<Long> ids = SelectCardPhotoMain.getAllCardVersion(filter, FASTPHOTO_ENTITY);
			paramMap.put("navigation_billids", SerializationUtils.toJsonString(ids));
			createBillShowParam.setCustomParams(paramMap);
			createBillShowParam.setStatus(OperationStatus.VIEW);
			this.getView().showForm(createBillShowParam);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		Boolean dataChanged = this.getModel().getDataChanged();
		// Stored before the operation runs, so afterDoOperation can tell whether a successful save
		// actually carried changes; "1" means changed.
		this.getPageCache().put("ischange", dataChanged?"1":"0");
		//判断:卡片历史是否存在
		if ("viewphoto".equals(operateKey)) {
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			String pk = String.valueOf(pkValue);
			// A new, unsaved card has a zero primary key and so cannot have snapshots, and the
			// operation is cancelled with a tip.
			if("0".equals(pk)){
				this.getView().showTipNotification(ResManager.loadKDString("不存在维修计划工卡历史快照。", "MaintenancePlanEditPlugin_1", "bd-mpdm-formplugin", new Object[0]));
				args.setCancel(true);
				return ;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// 保存后生成快照
		String operateKey = e.getOperateKey();
		// A snapshot is written only when save or submit succeeds and the cached flag says data
		// changed, so saving an unchanged card adds no version.
		if (("save".equals(operateKey) || "submit".equals(operateKey))
				&& e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			String ischange = this.getPageCache().get("ischange");
			if("1".equals(ischange)){
				this.generateHistory(this.getModel());
			}
		}
		//查看快照产生打开历史
		if ("viewphoto".equals(operateKey) && e.getOperationResult().isSuccess()) {
			//获取此时this的卡片的id,传递到下张界面
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			// The card's key goes to the selection page, and MPDM_PHOTOSELECT routes its result
			// back to closedCallBack.
			SelectCardPhotoMain.showPageLotMainfileList(this, this.getView(), pkValue, MPDM_PHOTOSELECT);
		}

	}

	/**
	 * 保存后生成快照
	 */
	private void generateHistory(IDataModel model) {
		DynamicObject photoEntity = BusinessDataServiceHelper.newDynamicObject(FASTPHOTO_ENTITY);
		// Fields are found from the card entity's metadata, so fields added to the card are copied
		// without changes here.
		Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(DATA_ENTITY).getAllFields();
		Set<Map.Entry<String, IDataEntityProperty>> allFieldSet = allFieldMap.entrySet();
		// 单据体所带的属性
		Map<String, Set<String>> entryMap = new HashMap<String, Set<String>>(16);
		for (Map.Entry<String, IDataEntityProperty> entry : allFieldSet) {
			String fieldNum = entry.getKey();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			IDataEntityType dataEntityType = dataEntityProperty.getParent();
			String pFieldNum = dataEntityType.getName();
			// A field whose parent type is the card header, or has no name, is copied directly
			// from the model; the entity's own key is excluded.
			if ((pFieldNum == null || pFieldNum.equals(DATA_ENTITY)) && !fieldNum.equals(DATA_ENTITY)) {
				photoEntity.set(fieldNum, model.getValue(fieldNum));
			} else {
				// Fields from any other parent type are grouped by that entry's name for the row
				// copy below; the header-named key reaching this branch is dropped.
				if (!StringUtils.equals(pFieldNum, DATA_ENTITY)) {
					if (entryMap.containsKey(pFieldNum)) {
						Set<String> set = entryMap.get(pFieldNum);
						set.add(fieldNum);
						entryMap.put(pFieldNum, set);
					} else {
						Set<String> set = new HashSet<String>(16);
						set.add(fieldNum);
						entryMap.put(pFieldNum, set);
					}
				}
			}

		}
		if (!entryMap.isEmpty()) {
			Set<Map.Entry<String, Set<String>>> entrySet = entryMap.entrySet();
			for (Map.Entry<String, Set<String>> mentry : entrySet) {
				String key = (String) mentry.getKey();
				Set<String> value = mentry.getValue();
				DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection(key);
				DynamicObjectCollection entryEntity = model.getEntryEntity(key);
				// Each model row becomes a new row in the same-named snapshot collection, and
				// cardentryid keeps the source row's key to trace it.
				for (DynamicObject row : entryEntity) {
					DynamicObject addNew = photoEntry.addNew();
					for (String field : value) {
						addNew.set(field, row.get(field));
					}
					addNew.set("cardentryid", row.getPkValue());
				}
			}
		}
		Object pkValue = model.getDataEntity().getPkValue();
		// cardid ties the snapshot to the card, which is the same filter closedCallBack uses to
		// list all versions.
		photoEntity.set("cardid", pkValue);
		photoEntity.set("moddate", SelectCardPhotoMain.getCurrentDate());
		// The version number is obtained from the helper using the card key and the snapshot
		// entity.
		photoEntity.set("photoversion", SelectCardPhotoMain.getPhotoVersion(pkValue, FASTPHOTO_ENTITY));
		photoEntity.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { photoEntity });

	}

}
