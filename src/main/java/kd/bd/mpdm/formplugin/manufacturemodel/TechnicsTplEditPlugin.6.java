package kd.bd.mpdm.formplugin.manufacturemodel;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener,
        RowClickEventListener {

    /**
     * 校验工序号
     * 
     * @param e 操作事件参数
     */
    private void checkOprno(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection proentryentitys = this.getModel().getEntryEntity("proentryentity");
        DynamicObjectCollection oprentryentitys = this.getModel().getEntryEntity("oprentryentity");

        for (int i = 0; i < proentryentitys.size(); i++) {
            List<Object> list = new ArrayList<>();
            DynamicObject proentryentity = proentryentitys.get(i);
            for (DynamicObject oprentry : oprentryentitys) {
                String oprparent = oprentry.getString("oprparent");
                String oprno = oprentry.getString("oprno");
                // isNumeric is run before isBlank, so it has to handle a null or blank oprno
                // itself. "0" is refused because the number must be a positive integer.
                if (!isNumeric(oprno) || oprno.equals("0") || StringUtils.isBlank(oprno)) {
                    this.showTipNotification(e,
                            ResManager.loadKDString("”工序号“不为正整数。", "TechnicsTplEditPlugin_55", "bd-mpdm-formplugin", new Object[0]));
                    return;
                }
                // Rewrites oprno as an Integer on the row, so a value like "010" is stored as 10.
                // The duplicate list below still compares the raw strings, so "010" and "10" count
                // as different numbers.
                oprentry.set("oprno", Integer.valueOf(NumberUtils.toInt(oprno)));
                // Duplicates count only among operations under the same processseq. The same oprno
                // may appear under two different sequences.
                if (oprparent != null && oprparent.equals(proentryentity.getString("processseq"))) {
                    if (!list.contains(oprno)) {
                        list.add(oprno);
                    } else {
                        this.showTipNotification(e,
                                ResManager.loadKDString("”工序序列“存在重复的”工序号“。", "TechnicsTplEditPlugin_35", "bd-mpdm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    /**
     * 判断工序行是否已下推
     * 
     * @param i 行号
     * @return 是否已下推
     */
    private Boolean getFieldEnable(int i) {

        DynamicObject entryCol = (DynamicObject) this.getModel().getEntryRowEntity("oprentryentity", i);
        if (entryCol == null)
            return false;
        // The row's primary key is parsed as a long. This means the key's string form must be
        // numeric.
        boolean isPush = BFTrackerServiceHelper.isPush(getModel().getDataEntity().getDataEntityType().getName(), "oprentryentity",
                Long.valueOf(Long.parseLong(entryCol.getPkValue().toString())));

        return isPush;

    }

    /**
     * 设置工序明细字段可编辑性
     * 
     */
    private void setEntryEnable() {
        // Walks the rows of oprentryentity1, but each row's row4 value selects the oprentryentity
        // row whose push state is checked. row4 must hold an Integer index into that grid.
        for (int i = 0; i < this.getModel().getEntryRowCount("oprentryentity1"); i++) {
            boolean flag = getFieldEnable((Integer) this.getModel().getValue("row4", i));
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprno4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"machiningtype4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprorg4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprworkcenter4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"storagepoint4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"collaborative4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"workstation4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprworkshop4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oproperation4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprctrlstrategy4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprqty4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprunit4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprstandardqty4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprdescription4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"ecostcenter4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"ismilestoneprocess4"});
            // The study, assignor, receiver, WBS and task columns are toggled only on the
            // sfc_mromanuftech form.
            if("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())){
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprstudystatus4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprassignor4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprmulreceiver4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprwbs4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprtask4"});
            }
        }
    }

    /**
     * 设置各面板可编辑性及委外页面必录属性
     * 
     * @param bool 是否可编辑
     */
    private void setFlexEnable(boolean bool) {
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap1"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap13"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap16"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap14"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap3"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap15"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap31"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"advconchildpanelap2"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap5"});
        // Must-input on the outsourcing page follows the same flag as panel editability.
        this.setOutSourcingPageMustinput(bool);
    }

    /**
     * 设置属性必录
     *
     * @param bool 是否必录
     * @param keys 字段标识
     */
    public void setMustInput(Boolean bool, String... keys) {
        for (String key : keys) {
            // Each key must name a FieldEdit control. Any other control type fails the cast.
            FieldEdit fieldedit = (FieldEdit)this.getView().getControl(key);
            fieldedit.setMustInput(bool);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        String entityName = e.getEntryProp().getName();
        // 处理标识，带出生产工单序列期间置为1
        String flag = (String) this.getPageCache().get("flag");
        // 等于1时不处理新增行
        if ("1".equals(flag)) {
            return;
        }
        // 是否来源于简单工艺
        boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
        if ("proentryentity".equals(entityName) && !isXmanftech) {

            // 将页面数据更新到页面缓存
            this.putDatatoPageCache();
            int rowCount = this.getModel().getEntryRowCount("proentryentity");
            // 格式化后的事件参数，表示最新操作的用户行数据
            RowDataEntity t = e.getRowDataEntities()[0];

            // 新增行为最后一行且不是唯一一行时
            if (rowCount - 1 == t.getRowIndex() && rowCount != 1) {

                this.getModel().setValue("processseqtype", "B", rowCount - 1);
                this.getModel().setValue("processseq", rowCount, rowCount - 1);
                this.getModel().setValue("processseqqty", this.getModel().getValue("qty"), rowCount - 1);
                this.getModel().setValue("processplanbegintime", this.getModel().getValue("planstarttime"), rowCount - 1);
                this.getModel().setValue("processplanendtime", this.getModel().getValue("planfinishtime"), rowCount - 1);

            } else { // 其余情况重排全部工序序列

                for (int i = 0; i < rowCount; i++) {
                    if (i == 0) {
                        this.getModel().setValue("processseqtype", "A", i);
                    } else {
                        this.getModel().setValue("processseqtype", "B", i);
                    }
                    this.getModel().setValue("processseq", i + 1, i);
                }

            }
            // 新增行之后删除工序明细
            this.getModel().deleteEntryData("oprentryentity1");

        } else if ("oprentryentity".equals(entityName)) {
        	// During a batch add the defaults below are not filled in.
        	if(getPageCache().get("isbatchAdd") != null && "1".equals(getPageCache().get("isbatchAdd"))){ //批量新增  行为不触发
        		return;
        	}
        	
            // 将页面数据更新到页面缓存
            this.putDatatoPageCache();
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("proentryentity");
            // With no sequence selected, the new operation row gets no parent or defaults.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int row = entryGrid.getSelectRows()[0];
            // 格式化后的事件参数，表示最新操作的用户行数据
            RowDataEntity t = e.getRowDataEntities()[0];
            // 工序的工序序列
            String parentno = this.getModel().getValue("processseq", row).toString();
            // beginInit/endInit wrap these defaults so they are set as a batch while the model is
            // in init mode.
            this.getModel().beginInit();
            // 工序行新增后默认填充当前工序序列列表（父级数据）
            this.getModel().setValue("oprparent", parentno, t.getRowIndex());
            // 工序行新增后默认填充表头数量
            this.getModel().setValue("oprproductionqty", this.getModel().getValue("qty"), t.getRowIndex());
            // 工序行新增后默认填充表头计划开始时间
            this.getModel().setValue("oprplanbegintime", this.getModel().getValue("planstarttime"), t.getRowIndex());
            // 工序行新增后默认填充表头计划完工时间
            this.getModel().setValue("oprplanfinishtime", this.getModel().getValue("planfinishtime"), t.getRowIndex());
            // 工序行新增后默认填充表头基本数量
            this.getModel().setValue("oprstandardqty", this.getModel().getValue("baseqty"), t.getRowIndex());
            // 工序行新增后默认填充表头基本数量
            this.getModel().setValue("oprqty", this.getModel().getValue("baseqty"), t.getRowIndex());
            // 上限数量
            BigDecimal upperRatio = (BigDecimal)this.getModel().getValue("upperratio", t.getRowIndex());
            // Ratios are percentages. With upperratio 10 and baseqty 50, upperqty is 1.1 × 50 =
            // 55. A null ratio or a null baseqty throws here.
            BigDecimal divide = upperRatio.divide(new BigDecimal("100"));
            this.getModel().setValue("upperqty",
                divide.add(BigDecimal.ONE).multiply((BigDecimal)this.getModel().getValue("baseqty")), t.getRowIndex());
            // 下限数量
            BigDecimal floorRatio = (BigDecimal)this.getModel().getValue("floorratio", t.getRowIndex());
            // With floorratio 10 and baseqty 50, floorqty is 0.9 × 50 = 45.
            BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"));
            this.getModel().setValue("floorqty",
                BigDecimal.ONE.subtract(divide1).multiply((BigDecimal)this.getModel().getValue("baseqty")),
                t.getRowIndex());
            // Units are filled only once an order sequence is chosen. The overlap and settlement
            // units come from the sequence's unit, while the head and operation units come from
            // baseunit.
            if (this.getModel().getValue("mftentryseq") != null) {
                // 表头单位
                this.getModel().setValue("headunit", ((DynamicObject)this.getModel().getValue("baseunit")).getPkValue(),
                    t.getRowIndex());
                // 工序重叠方式的单位
                this
                    .getModel().setValue("overlapunit",
                        ((DynamicObject)this.getModel().getValue("mftentryseq")).getDynamicObject("unit").getPkValue(),
                        t.getRowIndex());
                // 工序单位
                this.getModel().setValue("oprunit", ((DynamicObject)this.getModel().getValue("baseunit")).getPkValue(),
                    t.getRowIndex());
                // 结算单位
                this
                    .getModel().setValue("settlementunit",
                        ((DynamicObject)this.getModel().getValue("mftentryseq")).getDynamicObject("unit").getPkValue(),
                        t.getRowIndex());
            }
            if("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())){
                // 标准工时单位
                this.getModel().setValue("oprworkhourunit",this.getModel().getValue("workhourunit"),t.getRowIndex());
            }

            // On the sfc_xmanftech form, quantity, times and limits come from the selected
            // sequence row's promanftechid and override the header values set above.
            if ("sfc_xmanftech".equals(this.getModel().getDataEntityType().getName())) {
                DynamicObject manFtechId = (DynamicObject)this.getModel().getValue("promanftechid", row);
                if (manFtechId != null) {
                    this.getModel().setValue("oprproductionqty", manFtechId.get("qty"), t.getRowIndex());
                    this.getModel().setValue("oprplanbegintime", manFtechId.get("planstarttime"), t.getRowIndex());
                    this.getModel().setValue("oprplanfinishtime", manFtechId.get("planfinishtime"), t.getRowIndex());
                    this.getModel().setValue("oprstandardqty", manFtechId.getBigDecimal("baseqty"), t.getRowIndex());
                    this.getModel().setValue("oprqty", manFtechId.getBigDecimal("baseqty"), t.getRowIndex());
                    // 上限数量
                    BigDecimal xupperRatio = (BigDecimal)this.getModel().getValue("upperratio", t.getRowIndex());
                    BigDecimal xdivide = xupperRatio.divide(new BigDecimal("100"));
                    this.getModel().setValue("upperqty",
                        xdivide.add(BigDecimal.ONE).multiply(manFtechId.getBigDecimal("baseqty")), t.getRowIndex());
                    // 下限数量
                    BigDecimal xfloorRatio = (BigDecimal)this.getModel().getValue("floorratio", t.getRowIndex());
                    BigDecimal xdivide1 = xfloorRatio.divide(new BigDecimal("100"));
                    this.getModel().setValue("floorqty",
                        BigDecimal.ONE.subtract(xdivide1).multiply(manFtechId.getBigDecimal("baseqty")),
                        t.getRowIndex());
                }
                this.getModel().setValue("oprmanftechid", manFtechId, t.getRowIndex());
                DynamicObject proOrderEntryId = (DynamicObject)this.getModel().getValue("proorderentryid", row);
                this.getModel().setValue("oprorderentryid", proOrderEntryId, t.getRowIndex());
                if (proOrderEntryId != null) {
                    DynamicObject dynamicObject = (DynamicObject)proOrderEntryId.getDynamicObject("processroute");
                    if (dynamicObject != null) {
                        DynamicObject object =
                            BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "pdm_route", "unit");
                        // headunit is the unit of the route, read from the cache, and falls back
                        // to the order entry's baseunit when the route or its unit is missing.
                        this.getModel().setValue("headunit",
                            (object == null || object.getDynamicObject("unit") == null) ? proOrderEntryId.getDynamicObject("baseunit"):object.getDynamicObject("unit") ,
                            t.getRowIndex());
                    } else {
                        this.getModel().setValue("headunit",proOrderEntryId.getDynamicObject("baseunit"),t.getRowIndex());
                    }
                    this.getModel().setValue("oprunit",proOrderEntryId.getDynamicObject("baseunit"),t.getRowIndex());
                    this.getModel().setValue("overlapunit",proOrderEntryId.getDynamicObject("unit"),t.getRowIndex());
                    this.getModel().setValue("settlementunit",proOrderEntryId.getDynamicObject("unit"),t.getRowIndex());
                }
            }
            
            
            
            DynamicObject oprOrg = (DynamicObject)this.getModel().getValue("oprorg",t.getRowIndex());
            // Only forms that have opraccountingorg get the accounting org and the cross-org flag.
            // The flag is true when the row's org differs from the header accountingorg.
            if(oprOrg != null && getModel().getDataEntityType().getAllFields().containsKey("opraccountingorg")){
            	Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(Sets.newHashSet(oprOrg.getLong("id")));
            	getModel().setValue("opraccountingorg", accountingOrgIdByMftOrgId.get(oprOrg.getLong("id")), t.getRowIndex());
            	getModel().setValue("opriscrossesacctorg", !Objects.equals(getModel().getValue("accountingorg"), getModel().getValue("opraccountingorg")), t.getRowIndex());
            }
            this.getModel().endInit();
            // 刷新选中工序序列的工序数据
            this.showData(entryGrid.getSelectRows()[0]);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        // 是否来源于简单工艺
        boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
        if ("proentryentity".equals(entityName) && !isXmanftech) {
            // 将页面数据更新到页面缓存
            this.putDatatoPageCache();
            int rowCount = this.getModel().getEntryRowCount("proentryentity");
            int row = e.getRowIndexs()[0];
            // Renumbers the sequences unless the deleted row was the last one. Only the first
            // deleted index is looked at.
            if (row != rowCount && rowCount > 0) {
                for (int i = 0; i < rowCount; i++) {
                    if (i == 0) {
                        this.getModel().setValue("processseqtype", "A", 0);
                    } else {
                        this.getModel().setValue("processseqtype", "B", i);
                    }
                    this.getModel().setValue("processseq", i + 1, i);
                }
            }
        } else if ("oprentryentity".equals(entityName)) {
            this.putDatatoPageCache();
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("proentryentity");
            if (entryGrid.getSelectRows().length > 0) {
                this.showData(entryGrid.getSelectRows()[0]);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without a selection returns null and changes nothing.
        if (returnData == null) {
            return;
        }
        // 生产工单序列、参照工序、输入、输出共用回调事件，按回调标识区分。
        switch (closedCallBackEvent.getActionId()) {
            case "manufactureorderseq": {
                ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection)returnData;
                if (selectedRowCol == null || selectedRowCol.isEmpty()) {
                    return;
                }
                ListSelectedRow selectedRow = selectedRowCol.get(0);
                Object entryid = selectedRow.getEntryPrimaryKeyValue();
                this.mftentryseqChange(entryid);
                // Caches the chosen sequence number as a string. This throws if no
                // manufactureorderseq was set.
                this.getPageCache().put("manufactureorderseq",
                    this.getModel().getValue("manufactureorderseq").toString());
                break;
            }

            case "queryProcessSeq": {
                Map<String, Object> result = (Map)returnData;
                String number = result.get("number").toString();
                // The dialog must return the target row as an Integer under "row".
                int row = (Integer)result.get("row");
                this.getModel().setValue("processreference", number, row);
                break;
            }
            case "queryInput": {
                Map<String, Object> result = (Map)returnData;
                String number = result.get("number").toString();
                int row = (Integer)result.get("row");
                this.getModel().setValue("processinput", number, row);
                // 带出描述和输入动作计划送达时间
                this.getModel().setValue("processinputdesc", result.get("operationdesc"), row);
                this.getModel().setValue("processplanintime", result.get("planturnouttime"), row);
                break;
            }

            case "queryOutput": {
                Map<String, Object> result = (Map)returnData;
                String number = result.get("number").toString();
                int row = (Integer)result.get("row");
                this.getModel().setValue("processoutput", number, row);
                // 带出输出描述和输出动作计划送达时间
                this.getModel().setValue("processoutputdesc", result.get("operationdesc"), row);
                this.getModel().setValue("processplanouttime", result.get("planturnouttime"), row);
                break;
            }
        }
    }

    protected void mftentryseqChange(Object entryid) {
        if (entryid == null) {
            return;
        }
        this.getPageCache().put("flag", "1");
        DynamicObject routeObj = null;
        DynamicObject orderObject = BusinessDataServiceHelper.loadSingle(this.getOrderBillType(), "id",
            (new QFilter[] {new QFilter("treeentryentity.id", "=", entryid)}));
        // No order holds the chosen sequence entry: clear the route and reset the flag, leaving
        // the other header fields as they were.
        if (orderObject == null) {
            this.getPageCache().put("flag", "0");
            this.getModel().setValue("processroute", routeObj);
            return;

        }
        // The first load fetches only the id to find the order. This second load reads the whole
        // bill, including the treeentryentity rows scanned below.
        orderObject = BusinessDataServiceHelper.loadSingle(orderObject.getPkValue(), this.getOrderBillType());
        this.getModel().setValue("manufactureorder", orderObject.get("billno"));
        this.getModel().setValue("manufactureorderid", orderObject.getPkValue().toString());
        this.getModel().setValue("transactiontype", orderObject.get("transactiontype"));
        DynamicObjectCollection entryCol = (DynamicObjectCollection)orderObject.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObject = (DynamicObject)entryCol.get(i);
            // Only the entry whose primary key equals the id picked in the list dialog is copied.
            // If none matches, routeObj stays null and the route is cleared.
            if (entryObject.getPkValue().equals(entryid)) {
                routeObj = entryObject.getDynamicObject("processroute");
                this.getModel().setValue("planstarttime", entryObject.get("planbegintime"));
                this.getModel().setValue("planfinishtime", entryObject.get("planendtime"));
                //主物料
                if(entryObject.get("material") != null && entryObject.get("material.masterid") != null){
                    this.getModel().setValue("material", entryObject.getDynamicObject("material.masterid"));
                }
                this.getModel().setValue("mftentryseq", entryObject.getPkValue());
                this.getModel().setValue("auxproperty", entryObject.get("auxproperty"));
                this.getModel().setValue("batchno", entryObject.get("batchno"));
                this.getModel().setValue("qty", entryObject.get("qty"));
                this.getModel().setValue("manufactureorderseq", entryObject.get("seq"));
                // 直接带出序列的生产部门作为生产车间
                this.getModel().setValue("productionworkshop", entryObject.get("producedept"));
                // 带出基本单位，基本数量，辅助属性单位，辅助属性数量
                this.getModel().setValue("baseunit", entryObject.get("baseunit"));
                this.getModel().setValue("baseqty", entryObject.get("baseqty"));
                this.getModel().setValue("auxptyunit", entryObject.get("auxptyunit"));
                this.getModel().setValue("auxptyqty", entryObject.get("auxptyqty"));
                // bomversion is reset to empty when the entry has no BOM or the BOM has no
                // version, so a value from an earlier sequence does not remain.
                if(entryObject.getDynamicObject("bomid")!=null&&entryObject.getDynamicObject("bomid").getDynamicObject("version")!=null){
                	 this.getModel().setValue("bomversion",entryObject.getDynamicObject("bomid").getDynamicObject("version").getString("name")); 
                }else this.getModel().setValue("bomversion","");
            }
        }
        // Reset before setting processroute so rows added by the route change are handled by
        // afterAddRow as normal.
        this.getPageCache().put("flag", "0");
        this.getModel().setValue("processroute", routeObj);
    }

}
