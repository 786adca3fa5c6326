package kd.bd.mpdm.formplugin.mftorder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Bill edit plugin for the tree entry "treeentryentity". It locks fields on load and bind, guards
 * several operations before they run, and narrows the F7 lists for header and entry fields.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        lockSomeControls();
        lockMaterialAfterSave();
        // Status "D" triggers the extra enable and visibility handling after the general locks.
        if ("D".equals(this.getModel().getValue("billstatus"))) {
            this.setEnableViseble("D");
        }
        TreeEntryGrid control = (TreeEntryGrid)this.getControl("treeentryentity");
        // Keeps the tree entry expanded after loading.
        control.setCollapse(false);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The in-warehouse max and min stay read-only whatever the bill status.
        this.getView().setEnable(false, "entryinwarmax");
        this.getView().setEnable(false, "entryinwarmin");

        //生产类型整行根据分录行id判断，因为是整行控制
        DynamicObjectCollection orderEntrys = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : orderEntrys) {
            long orderEntryId = Long.parseLong(dynamicObject.getPkValue().toString());
            // Looks up source bills once per entry row. The cost grows with the row count.
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(this.getView().getEntityId(), new Long[]{orderEntryId});
            //存在源单时锁住该行的生产类型字段
            if(null != map && map.size() > 0){
                //获取分录的索引值
                this.getView().setEnable(false, dynamicObject.getInt("seq")-1, "producttype");
                continue;
            }
            // Rows with no source bill are enabled explicitly, so each row's state comes only from
            // its own source-bill lookup.
            this.getView().setEnable(true, dynamicObject.getInt("seq")-1, "producttype");
        }

        // The book-date button is hidden whenever book date is set to equal business date.
        if(OrderBookDateService.bookDateEqualsBizDate()) {
            getView().setVisible(false, new String[] {"modbookdate"});
        } else {
            getView().setVisible(true, new String[] {"modbookdate"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only the exact string "true" turns the change check on. A missing or other value turns
        // it off.
        String checkDataChange = (String) getPageCache().get("checkDataChange");
        if("true".equals(checkDataChange)) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
        // 如果单据不是暂存状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        // This must stay after the page-cache check. Any status other than "A" always turns the
        // change check off, whatever the cache holds.
        if(!StringUtils.equals("A", billStatus)){
            e.setCheckDataChange(false);
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid =(EntryGrid)evt.getSource();
        if("treeentryentity".equals(entryGrid.getKey())){
            // Only the first selected row drives the side panels. With no selection, they are
            // reset with null and -1.
            if(entryGrid.getSelectRows().length>0) {
                int rowIndex = entryGrid.getSelectRows()[0];
                DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                showOtherInfo(entry, rowIndex);
                setSomeControl(entry);
            }
            else {
                showOtherInfo(null, -1);
                setSomeControl(null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        if("submit".equals(key)) {
            checkPlanDate(e);
        }
        if ("copy".equals(key)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject entryrow : entry) {
                DynamicObject bom = entryrow.getDynamicObject("bomid");
                if (bom == null) {
                    continue;
                }
                // Reloads the BOM with only "enable" selected, so the current enable state is
                // checked, not the copy held on the row.
                bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "enable");
                String enable = bom.getString("enable");
                // Every BOM whose enable is "0" shows its own error. The loop keeps going after
                // cancelling, so all of them are reported.
                if ("0".equals(enable)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("BOM %1$s 已禁用，不允许复制","MftOrderEditTpl_60","bd-mpdm-formplugin",new Object[0]), bom.getString("number")));
                    e.setCancel(true);
                }
            }
        }

        if("deleteentry".equals(key)) {
            List<Object> entryIds = new ArrayList<>(10);
            // Maps each row's primary key to its seq, so split-blocked rows can be reported by
            // seq.
            Map<Object, String> entryIdAndSeqMap = new HashMap<>(16);
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            for(int i = 0; i < entryGrid.getSelectRows().length; ++i) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = (DynamicObject)this.getModel().getEntryRowEntity("treeentryentity", index);
                if(null != orderEntryDym) {
                    entryIds.add(orderEntryDym.getPkValue());
                    entryIdAndSeqMap.put(orderEntryDym.getPkValue(), orderEntryDym.getString("seq"));
                }
            }

            if(entryIds.size() > 0) {
                // Only rows that have a primary key are checked. Rows without an entry object are
                // skipped.
                Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryIds, null);
                StringBuilder seqInfoBuilder = new StringBuilder();
                for(Long pkValue : result) {
                    if(null != pkValue) {
                        seqInfoBuilder.append(entryIdAndSeqMap.get(pkValue));
                        seqInfoBuilder.append(",");
                    }
                }
                // Drops the trailing comma, so seqs 2 and 5 become "2,5," and then "2,5". The
                // order follows the split-log result set, not the grid order.
                String seqIn = StringUtils.isBlank(seqInfoBuilder)
                    ? ""
                    : seqInfoBuilder.substring(0, seqInfoBuilder.length() - 1);
                if(StringUtils.isNotBlank(seqIn)) {
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("删除行失败，第%1$s行分录存在拆分生产工单。", "MftOrderEditTpl_61", "bd-mpdm-formplugin", new Object[0]),
                            seqIn));
                    e.setCancel(true);
                    // Returning here also skips the operateOption and operatePageId variables set
                    // at the end of this method.
                    return;
                }
            }
        }

        FormOperate operate = (FormOperate)e.getSource();
        if ("ordersplit".equals(key)) {
            ordersplit(operate, e);
        }

        if ("modbookdate".equals(key)) {
            // 当[记账日期]等于[业务日期]参数为启用时, 修改记账日期按钮禁用
            if(OrderBookDateService.bookDateEqualsBizDate()) {
                getView().showTipNotification(ResManager.loadKDString("记账日期等于业务日期参数为启用状态，修改记账日期按钮禁用。", "MftOrderEditTpl_55", "bd-mpdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        // For "donothing" operations, each selected row adds "billno,entryPK@@@". Bill B1 with
        // rows 11 and 12 gives "B1,11@@@B1,12@@@".
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            IDataModel model = this.getView().getModel();
            String billno = (String)model.getValue("billno");
            EntryGrid entrygrid = (EntryGrid)this.getView().getControl("treeentryentity");
            int[] allSelectRows = entrygrid.getSelectRows();
            for (int rowIndex : allSelectRows) {
                // The selected row index is used directly as the index into the entry collection.
                Object entryPK = ((DynamicObject)(this.getModel().getEntryEntity("treeentryentity")).get(rowIndex)).getPkValue();
                sb.append(billno).append(',').append(entryPK).append("@@@");
            }
        }

        if (key.equalsIgnoreCase("beginwork")) {
            // Marks "beginwork" as triggered by hand for the operation.
            operate.getOption().setVariableValue("ishandbeginwork", "1");
        }

        // Always set. It is an empty string for operations other than "donothing".
        operate.getOption().setVariableValue("operateOption", sb.toString());
        operate.getOption().setVariableValue("operatePageId", getView().getPageId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        if ("entrylocation".equals(source)) {
            // With no warehouse chosen, this list stays empty and is still applied as the location
            // filter.
            List<Object> locationList = new ArrayList<>();

            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("entrywarehouse");
            if (warehouse != null) {
                warehouse = BusinessDataServiceHelper
                        .loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); ++i) {
                    DynamicObject obj = col.get(i);

                    DynamicObject location = (DynamicObject) obj.get("location");

                    if (location != null) {
                        locationList.add(location.getPkValue());
                    }
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        if ("unit".equals(source)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            // Without a selected row there is no material to filter by, so the list opens
            // unfiltered.
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            // Reloads the master material from cache to read its base unit. The row value only
            // holds the manufacturing material.
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
            Long mid = material.getLong("id");
            // A material without a base unit passes 0 as the base unit id.
            Long buid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            List<Long> fixconunitlist =
                    BaseDataServiceHelper
                            .getAssistMUListResult(mid, buid, "1",
                                    Boolean.FALSE);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
            listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
        }
        if ("bomid".equals(source)) {
            setBOMF7Filter(evt);
        }

        if ("entrywarehouse".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("entryinwardept");

            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入入库组织", "MftOrderEditTpl_10", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // With no warehouses for the inbound org, the list is narrowed to id 0 instead of
                // being left unfiltered.
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
        if ("material".equals(source)) {
            setMaterialF7Filter(evt);
        }

        if ("processroute".equals(source)) {

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            // Without a selected row, the process route list opens unfiltered.
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            // A primary key of "0" counts as empty, the same as null.
            if (dept == null || "0".equals(dept.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            // A primary key of "0" counts as empty, the same as null.
            if ((mftmaterial == null) || ("0".equals(mftmaterial.getPkValue().toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            QFilter qfilter1 = getProcessRouteFilter(mftmaterial, dept);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (qfilter1 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            }
        }
        if ("routereplace".equals(source)) {

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            // Without a selected row, the route replacement list opens unfiltered.
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if ((mftmaterial == null) || ("0".equals(mftmaterial.getPkValue().toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            QFilter qfilter1 = new QFilter("material", "=", material.getPkValue());

            DynamicObject route = (DynamicObject) this.getModel().getValue("processroute");

            if (route != null) {
                DynamicObject routereplace = (DynamicObject) route.getDynamicObject("routereplace");

                if (routereplace != null) {
                    qfilter1.and(new QFilter("routereplace", "=", routereplace.getPkValue()));
                } else {
                    // "1" != 1 never holds. When the chosen route has no replacement, the query
                    // returns nothing and the F7 list is empty. With no route chosen, only the
                    // material filter applies.
                    qfilter1.and(new QFilter("1", "!=", Long.valueOf("1")));
                }
            }

            DynamicObjectCollection col = QueryServiceHelper
                    .query("pdm_route", "id,routereplace.id", new QFilter[]{qfilter1});
            Set<Long> idSet = new HashSet<>(col.size());
            for (int i = 0; i < col.size(); ++i) {
                DynamicObject obj = col.get(i);

                // Collects the replacement id of every matching route. Duplicates collapse in the
                // set.
                idSet.add(Long.valueOf(obj.getString("routereplace.id")));
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        if ("manuversion".equals(source)) {
            setManuversionF7Filter(evt);
        }
        if ("producedept".equals(source)) {
            // 按生产组织进行过滤
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no org, 0 is passed to both the base-data filter and getAllToOrg.
            Long orgId = Long.valueOf(0L);
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            List<QFilter> qfs = new ArrayList<>(16);
            QFilter statusQf = new QFilter("status", "=", "C");
            QFilter enableQf = new QFilter("enable", "=", "1");
            qfs.add(statusQf);
            qfs.add(enableQf);
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            if(null!=qFilter) {
                qfs.add(qFilter);
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection col = QueryServiceHelper
                .query("mpdm_workshopsetup", "workshoporg", qfs.toArray(new QFilter[0]));
            // Falls back to the orgs from getAllToOrg when no audited, enabled workshop setup
            // exists for the org. If that list is also empty, no id filter is added.
            if(!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); ++i) {
                    DynamicObject obj = col.get(i);

                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            } else {
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if(!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
                }
            }
            // 控制是否显示下级组织
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }
        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        }
        if ("entryinwardept".equals(source)) {

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            // Without a selected row, the inbound org list opens only with the
            // include-subordinates flag unset.
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if ((mftmaterial == null) || ("0".equals(mftmaterial.getPkValue().toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // "entrustdept" and "supplyrule" are read only when this bill's type has those
            // properties.
            DynamicObjectType ObjectType = this.getModel().getDataEntity().getDynamicObjectType();
            DataEntityPropertyCollection properties = ObjectType.getProperties();
            List<Long> inwareOrgFilter = new ArrayList<Long>(16);
            if (properties.containsKey("entrustdept")) {
                DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
                if (entrustdept != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
                }
            }
            String supplyrule = "";
            if (properties.containsKey("supplyrule")) {
                supplyrule = (String) this.getModel().getValue("supplyrule", rowIndex);
            }
            // Supply rule "C" leaves out the production org's inbound orgs. If neither org adds
            // ids, the filter is "in" an empty list.
            if (!"C".equals(supplyrule)) {
                if (org != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
                }
            }

            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }
        if ("entryoutputoperation".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no production org, the work procedure list opens unfiltered.
            if (org == null) {
                return;
            }
            QFilter baseDataFilter = BaseDataServiceHelper
                    .getBaseDataFilter("mpdm_workprocedure", Long.valueOf(org.getLong("id")));
            // The list keeps only audited ("C") and enabled ("1") work procedures in the org's
            // base-data scope.
            baseDataFilter.and(new QFilter("status", "=", "C"));
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        }

        if("configuredcode".equals(source)) {
            configuredCodeBeforeF7Select(evt);
        }

        if ("qualityorg".equals(source)) {
            filterQualityOrg(evt);
        }
    }

    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e) {
        // Reads the material of the current row, not a row chosen from the grid selection.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if(material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料编码。", "MftOrderEditTpl_47", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Configured codes are matched on the master material id, not the manufacturing material
        // id.
        Long materialId = material.getDynamicObject("masterid").getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }



}
