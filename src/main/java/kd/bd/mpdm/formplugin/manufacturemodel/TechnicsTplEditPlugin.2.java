package kd.bd.mpdm.formplugin.manufacturemodel;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.mftorder.helper.OrgHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, RowClickEventListener {

    /**
     * @title firstInspectionControlChange
     * @descripton 是否首检控制策略更改
     **/
    private void firstInspectionControlChange(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            // row1 is a header field rather than per-row, so every change in the batch goes to the
            // same operation row.
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1) {
                getModel().beginInit();
                getModel().setValue("firstinspectioncontrol", changeData.getNewValue(), row);
                getModel().endInit();
            }
        }
    }

    /**
     * @title firstInspectionChange
     * @descripton 是否具备首检条件更改
     **/
    private void firstInspectionChange(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1) {
                getModel().beginInit();
                getModel().setValue("firstinspection", changeData.getNewValue(), row);
                getModel().endInit();
            }
        }
    }

    /**
     * @title workstation4Change
     * @descripton 工作站更改
     **/
    private void workstation4Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];// 获取更改的值
            //将workstation4的行号转换为workstation的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            // The write is wrapped in beginInit/endInit so that copying the value into the
            // mirrored field does not fire its own change event and loop back into this handler.
            getModel().beginInit();
            getModel().setValue("workstation", changeData.getNewValue(), row);// 将值赋值给workstation
            getModel().endInit();
        }
    }

    /**
     * @title collaborative4Change
     * @descripton 协作方式更改
     **/
    private void collaborative4Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];// 获取更改的值
            //将collaborative4的行号转换为collaborative的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("collaborative", changeData.getNewValue(), row);// 将值赋值给collaborative
            getModel().endInit();
        }
    }

    /**
     * @title storagepoint4Change
     * @descripton 物料入库点标识更改
     **/
    private void storagepoint4Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将storagepoint4的行号转换为storagepoint的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("storagepoint", changeData.getNewValue(), row);// 将值赋值给storagepoint
            getModel().endInit();
            DynamicObjectCollection dycs = getModel().getEntryEntity("oprentryentity");

            for (int j = 0; j < dycs.size(); j++) {
                // Only one operation may be marked as the storage point. Every row other than the
                // target is cleared directly on the data object, which raises no change events.
                if (j != row) {//其余工序行的入库点标识全部设为否
                    ((DynamicObject) dycs.get(j)).set("storagepoint", false);
                }
            }

            EntryGrid proEntryEntity = (EntryGrid) getView().getControl("proentryentity");
            // Redraws from the first selected sequence row. If no sequence row is selected this
            // throws an index error.
            showData(proEntryEntity.getSelectRows()[0]);
        }
    }

    /**
     * @title oprworkcenter4Change
     * @descripton 工作中心更改，带出车间、控制策略及工序活动
     **/
    private void oprworkcenter4Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将oprworkcenter4的行号转换为oprworkcenter的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            // Everything after this point is written inside one init block, so none of the fields
            // set here fire change events.
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            getModel().beginInit();
            getModel().setValue("oprworkcenter", newValue, row);// 将值赋值给oprworkcenter
            if (newValue != null) {
                DynamicObject workShop = newValue.getDynamicObject("workshop");
                getModel().setValue("oprworkshop4", workShop, changeData.getRowIndex());// 新值中车间带入工序更改中车间
                getModel().setValue("oprworkshop", workShop, row);
                DynamicObject processStrategy = newValue.getDynamicObject("processstrategy");
                getModel().setValue("oprctrlstrategy4", processStrategy, changeData.getRowIndex());
                getModel().setValue("oprctrlstrategy", processStrategy, row);
                if (processStrategy != null) {
                    // The control strategy reference carries only its key, so the full record is
                    // loaded to read promode. If the load returns nothing this throws.
                    DynamicObject processStrategyObj = BusinessDataServiceHelper.loadSingleFromCache(processStrategy.getPkValue(), "mpdm_proctrlstrategy");
                    getModel().setValue("machiningtype", processStrategyObj.get("promode"), row);
                    getModel().setValue("machiningtype4", processStrategyObj.get("promode"), changeData.getRowIndex());
                }
            }
            getModel().setEntryCurrentRowIndex("oprentryentity1", changeData.getRowIndex());
            EntryGrid oprEntryEntity = (EntryGrid) getView().getControl("oprentryentity");
            oprEntryEntity.selectRows(row);
            // Activity rows are rebuilt from scratch whenever the work center changes. Clearing a
            // work center leaves the operation with no activity rows.
            getModel().deleteEntryData("actsubentryentity");
            if (newValue != null) {
                DynamicObject obj = (DynamicObject) changeData.getNewValue();
                if (obj.get("processstrategy") != null) {
                    getModel().setValue("oprctrlstrategy4", obj.get("processstrategy"), changeData.getRowIndex());
                }
                QFilter[] query = new QFilter[]{new QFilter("id", "=", obj.getPkValue())};
                DynamicObjectCollection reEntrys = QueryServiceHelper.query("mpdm_workcentre", "id,entryresouce.resource resource", query);
                DynamicObjectCollection acEntrys = QueryServiceHelper.query("mpdm_workcentre", "id," + "processactivetable.processnumber processnumber," + "processactivetable.processnumber.processstage processstage," + "processactivetable.processqty processqty,"
                        + "processactivetable.activeformula activeformula," + "processactivetable.reportformula reportformula," + "processactivetable.processunit processunit", query);
                if (acEntrys.size() != 0) {
                    for (int x = 0; x < acEntrys.size(); x++) {
                        DynamicObject acEntry = (DynamicObject) acEntrys.get(x);
                        // A processnumber of 0 means the joined row has no activity, so it is
                        // skipped.
                        if (acEntry.getLong("processnumber") != 0) {
                            // Without resources each activity gets one row. With resources, every
                            // activity is repeated once per resource, so 2 activities and 3
                            // resources give 6 rows.
                            if (reEntrys.size() == 0) {
                                int createNewEntryRow = getModel().createNewEntryRow("actsubentryentity");
                                setActsubentryentity(acEntry, createNewEntryRow);
                            } else {
                                for (int y = 0; y < reEntrys.size(); y++) {
                                    DynamicObject reEntry = (DynamicObject) reEntrys.get(y);
                                    int createNewEntryRow = getModel().createNewEntryRow("actsubentryentity");
                                    setActsubentryentity(acEntry, createNewEntryRow);
                                    getModel().setValue("actresources", Long.valueOf(reEntry.getLong("resource")), createNewEntryRow);
                                }
                            }

                        }

                    }
                }
            }
            getModel().endInit();
            this.getView().updateView("oprentryentity", row);
            this.getView().updateView("oprentryentity1", changeData.getRowIndex());

        }
    }

    /**
     * Copies one work-center activity onto an activity row. The plan start and finish times are
     * taken from the header plan times.
     */
    private void setActsubentryentity(DynamicObject acEntry, int rowindex) {
        getModel().setValue("processstage", acEntry.get("processstage"), rowindex);
        getModel().setValue("actactivity", Long.valueOf(acEntry.getLong("processnumber")), rowindex);
        getModel().setValue("actqty", acEntry.getBigDecimal("processqty"), rowindex);
        getModel().setValue("actunit", Long.valueOf(acEntry.getLong("processunit")), rowindex);
        getModel().setValue("actstandardformula", Long.valueOf(acEntry.getLong("activeformula")), rowindex);
        getModel().setValue("actstandardformula1", Long.valueOf(acEntry.getLong("reportformula")), rowindex);
        // Copies the header plan start time onto the activity row.
        getModel().setValue("actplanbegintime", getModel().getValue("planstarttime"), rowindex);
        getModel().setValue("actplanfinishtime", getModel().getValue("planfinishtime"), rowindex);
    }

    /**
     * @title oprorg4Change
     * @descripton 执行单位更改
     **/
    private void oprorg4Change(ChangeData[] changeDatas) {

        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将oprorg4的行号转换为oprorg的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            Object objNew = changeData.getNewValue();
            // This runs outside an init block, so setting oprorg fires its own change event before
            // the dependent fields are cleared.
            getModel().setValue("oprorg", objNew, row);
            if (objNew == null) {
                getModel().setValue("purchaseorg", null, row);

                // Accounting-org fields exist only on some bill types, so each access is guarded
                // by a field check.
                if (getModel().getDataEntityType().getAllFields().containsKey("opraccountingorg")) {
                    getModel().setValue("opraccountingorg", null, row);
                    getModel().setValue("opriscrossesacctorg", false, row);
                }
            } else {
                long purchaseOrg = OrgHelper.getPurchaseOrg(((DynamicObject) objNew).getLong("id"));
                getModel().setValue("purchaseorg", purchaseOrg, row);
                getModel().setValue("purchaseorg", purchaseOrg, row);

                if (getModel().getDataEntityType().getAllFields().containsKey("opraccountingorg")) {
                    DynamicObject mftOrg = (DynamicObject) getModel().getValue("org");
                    HashSet<Long> orgIds = Sets.newHashSet();
                    if (mftOrg != null) {
                        orgIds.add(mftOrg.getLong("id"));
                    }
                    orgIds.add(((DynamicObject) objNew).getLong("id"));
                    // Both the manufacturing org and the executing org are resolved in one lookup.
                    // The cross-accounting flag is true when their accounting orgs differ.
                    Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
                    Object oprAccountingOrg = accountingOrgIdByMftOrgId.get(((DynamicObject) objNew).getLong("id"));
                    getModel().setValue("opraccountingorg", oprAccountingOrg, row);
                    if (mftOrg != null) {
                        Object accountingOrg = accountingOrgIdByMftOrgId.get(mftOrg.getLong("id"));
                        // The header accounting org is filled in only when it is empty; an
                        // existing value is never overwritten.
                        if (getModel().getValue("accountingorg") == null) {
                            getModel().setValue("accountingorg", accountingOrg);
                        }
                        getModel().setValue("opriscrossesacctorg", !Objects.equals(accountingOrg, oprAccountingOrg), row);
                    }
                }
            }
            // Changing the executing org invalidates the workshop, work center, operation,
            // description and workstation, so both the main copy and the mirrored copy are cleared
            // without firing events.
            getModel().beginInit();
            getModel().setValue("oprworkshop", null, row);
            getModel().setValue("oprworkcenter", null, row);
            getModel().setValue("oproperation", null, row);
            getModel().setValue("oprdescription", null, row);
            getModel().setValue("workstation", null, row);
            // 同步更改4
            getModel().setValue("oprworkshop4", null, changeData.getRowIndex());
            getModel().setValue("oprworkcenter4", null, changeData.getRowIndex());
            getModel().setValue("oproperation4", null, changeData.getRowIndex());
            getModel().setValue("oprdescription4", null, changeData.getRowIndex());
            getModel().setValue("workstation4", null, changeData.getRowIndex());
            getModel().endInit();
            this.getView().updateView("oprentryentity", row);
            this.getView().updateView("oprentryentity1", changeData.getRowIndex());

        }
    }

    /**
     * @title oprno4Change
     * @descripton 工序号更改
     **/
    private void oprno4Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将oprno4的行号转换为oprno的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            // A blank or null operation number is not copied back, so the main oprno keeps its
            // previous value.
            if (null != changeData.getNewValue() && StringUtils.isNotBlank(changeData.getNewValue().toString())) {
                getModel().setValue("oprno", changeData.getNewValue(), row);
            }
            getModel().endInit();
            this.getView().updateView("oprno4", changeData.getRowIndex());
            this.getView().updateView("oprno", row);
        }
    }

    /**
     * @title oprrepairedqty1Change
     * @descripton 返修数量更改
     **/
    private void oprrepairedqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            // row2 is a header field holding the target operation row; -1 means no row is targeted
            // and the change is ignored.
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprrepairedqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalmaterialqty1Change
     * @descripton 料废数量更改，同时重算报废数量
     **/
    private void oprtotalmaterialqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                // The scrap total is the current work-waste quantity plus the new material-waste
                // quantity, e.g. 3 + 2 = 5. A null on either side throws during toString, so both
                // fields must hold a value before this runs.
                BigDecimal totalscrapqty = (new BigDecimal(getModel().getValue("oprtotalwasteqty1").toString())).add(new BigDecimal(changeData.getNewValue().toString()));
                getModel().setValue("oprtotalscrapqty1", totalscrapqty);
                getModel().setValue("oprtotalmaterialqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalwasteqty1Change
     * @descripton 工废数量更改，同时重算报废数量
     **/
    private void oprtotalwasteqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                // Mirror of the material-waste handler: the scrap total is the new work-waste
                // quantity plus the current material-waste quantity.
                BigDecimal totalscrapqty = (new BigDecimal(getModel().getValue("oprtotalmaterialqty1").toString())).add(new BigDecimal(changeData.getNewValue().toString()));
                getModel().setValue("oprtotalscrapqty1", totalscrapqty);
                getModel().setValue("oprtotalwasteqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalscrapqty1Change
     * @descripton 报废数量更改
     **/
    private void oprtotalscrapqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalscrapqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalconcessionqty1Change
     * @descripton 让步接收数量更改
     **/
    private void oprtotalconcessionqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalconcessionqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalqualifiedqty1Change
     * @descripton 合格数量更改
     **/
    private void oprtotalqualifiedqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalqualifiedqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalreportqty1Change
     * @descripton 报工数量更改
     **/
    private void oprtotalreportqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalreportqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotaloutqty1Change
     * @descripton 完工数量更改
     **/
    private void oprtotaloutqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotaloutqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalinqty1Change
     * @descripton 投料数量更改
     **/
    private void oprtotalinqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalinqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprlatestfinishtime1Change
     * @descripton 最迟完工时间更改，同步计划完工时间
     **/
    private void oprlatestfinishtime1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            // A cleared latest finish time is not propagated; only non-null values reach the plan
            // finish fields.
            if (row != -1 && null != changeData.getNewValue()) {
                getModel().setValue("oprlatestfinishtime", changeData.getNewValue(), row);//将值赋值给最迟完工时间
                getModel().setValue("oprplanfinishtime", changeData.getNewValue(), row);//将值赋值给计划完工时间
                // The mirrored plan finish time is written at row5, which can differ from row1.
                getModel().setValue("oprplanfinishtime4", changeData.getNewValue(), ((Integer) getModel().getValue("row5")).intValue());
            }
        }
    }

    /**
     * @title oprearliestfinishtime1Change
     * @descripton 最早完工时间更改
     **/
    private void oprearliestfinishtime1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1) {
                getModel().setValue("oprearliestfinishtime", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title changePlanQty
     * @descripton 自动联动数量信息
     **/
    private void changePlanQty(String operation) {
        //sfc_mromanuftech单据不调用自动计算公式方法
        if (getModel().getDataEntity().getDataEntityType().getName().equals("sfc_mromanuftech")) {
            return;
        }
        //以下字段变化不调用自动计算公式
        Set<String> customFiledSet = Sets.newHashSet("firstinspection1", "firstinspectionstatus1", "firstinspectioncontrol1", "firstinspectioncontrol", "purchasegroup", "purchasegroup6", "purchaseorg6", "purchaseorg",
                "purchaser6", "purchaser", "supplier6", "supplier", "machiningtype", "oprchangetype4",
                "processseq", "proorderentryid", "processseqqty", "processseqtype", "processplanbegintime",
                "processplanendtime", "accountingorg", "opraccountingorg", "opriscrossesacctorg");

        // Changes to these fields do not affect activity quantities, so they return before any
        // recalculation.
        if (customFiledSet.contains(operation)) {
            return;
        }
        DynamicObjectCollection oprEntitys = getModel().getEntryEntity("oprentryentity");
        if (oprEntitys == null) {
            return;
        }

        // The page cache flag is set to "1" while formulas run and reset to "0" on every exit path
        // after this point, including the early return on a failed formula, so other handlers can
        // tell a recalculation is in progress.
        getPageCache().put("flag", "1");
        for (DynamicObject oprEntry : oprEntitys) {
            DynamicObjectCollection subEntitys = oprEntry.getDynamicObjectCollection("actsubentryentity");
            if (subEntitys == null || subEntitys.size() <= 0) {
                continue;
            }

            int subEntityCount = subEntitys.size();
            for (int i = 0; i < subEntityCount; i++) {
                // Stops at the first formula that fails and reports its sequence, operation number
                // and 1-based row. Rows after the failure, and any later operations, are not
                // recalculated.
                if (!runFormula((DynamicObject) subEntitys.get(i))) {
                    getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("”工序序列“[%1$s]下“工序”[%2$s]下”工序活动-计划“第[%3$s]行”活动公式“执行失败,请检查公式语法是否正确。",
                                            "TechnicsTplEditPlugin_3", "bd-mpdm-formplugin",
                                            new Object[0]),
                                    oprEntry.getString("oprparent"),
                                    oprEntry.getString("oprno"), (i + 1)));
                    getPageCache().put("flag", "0");
                    getView().updateView("actsubentryentity");
                    return;
                }
            }
            getView().updateView("actsubentryentity");
        }
        getPageCache().put("flag", "0");
    }

    //用每个工序序列下工序号最小的工序的数量更新该工序序列的数量
    private void oprqtyChange() {
        //拿到工序序列集合
        DynamicObjectCollection proEntitys = getModel().getEntryEntity("proentryentity");
        //拿到工序集合
        DynamicObjectCollection oprEntitys = getModel().getEntryEntity("oprentryentity");

        //遍历工序序列，取其下的工序
        for (int i = 0; i < proEntitys.size(); i++) {
            DynamicObject proEntity = (DynamicObject) proEntitys.get(i);
            // Collects the operations whose oprparent equals this sequence's processseq. A null
            // processseq would throw on equals.
            List<DynamicObject> collect = oprEntitys.stream().
                    filter(oprEntry -> proEntity.getString("processseq").equals(oprEntry.get("oprparent"))).
                    collect(Collectors.toList());
            //拿到oprno最小的工序
            Optional<DynamicObject> dynamicObject = collect.stream().min(Comparator.comparing(oprEntry -> oprEntry.getInt("oprno")));

            if (dynamicObject.isPresent()) {
                getModel().setValue("processseqqty", dynamicObject.get().get("oprqty"), i);
            }
        }
    }

    /**
     * @title otherQtyChange
     * @descripton 委外数量更改
     **/
    private void otherQtyChange(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row3")).intValue();
            if (row != -1) {
                BigDecimal upperRatio = (BigDecimal) getModel().getValue("upperratio", row);
                // Dividing by 100 turns the stored percentage into a fraction. A null ratio or a
                // null new value would throw here, so both fields are expected to hold a number
                // whenever row3 points at a row.
                BigDecimal upperRatioDiv = upperRatio.divide(new BigDecimal("100"));
                // The upper limit is the quantity raised by upperratio percent; with ratio 10 and
                // quantity 200 it is 1.1 × 200 = 220. The result goes both to the header field
                // upperqty1 and to row3 of the entry.
                getModel().setValue("upperqty1", upperRatioDiv.add(BigDecimal.ONE).multiply((BigDecimal) changeData.getNewValue()));
                getModel().setValue("upperqty", upperRatioDiv.add(BigDecimal.ONE).multiply((BigDecimal) changeData.getNewValue()), row);
                BigDecimal floorRatio = (BigDecimal) getModel().getValue("floorratio", row);
                // The lower limit is the quantity reduced by floorratio percent; with ratio 5 and
                // quantity 200 it is 0.95 × 200 = 190.
                BigDecimal floorRatioDiv = floorRatio.divide(new BigDecimal("100"));
                getModel().setValue("floorqty1", BigDecimal.ONE.subtract(floorRatioDiv).multiply((BigDecimal) changeData.getNewValue()));
                getModel().setValue("floorqty", BigDecimal.ONE.subtract(floorRatioDiv).multiply((BigDecimal) changeData.getNewValue()), row);
            }
        }
    }
}
