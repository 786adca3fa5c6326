package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Tree-entry rows of type "C" are parents. Co-product and by-product rows hang under them through
 * pid = parent row id.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * A BOM is required only when a transaction type is set, the row's type is "C", and that
     * type's stockmaterials is "A".
     */
    private boolean checkBOMMustInput(int rowIndex) {
        boolean bomMust = false;
        DynamicObject transactiontype = (DynamicObject)this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            String productType = (String)this.getModel().getValue("producttype", rowIndex);
            if ("C".equals(productType)) {
                long transId = (Long)transactiontype.getPkValue();
                // The referenced transaction type may be loaded without stockmaterials, so it is
                // reloaded by id in that case.
                if (!transactiontype.containsProperty("stockmaterials")) {
                    transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                }

                String stockmaterials = transactiontype.getString("stockmaterials");
                if ("A".equals(stockmaterials)) {
                    bomMust = true;
                }
            }
        }

        return bomMust;
    }

    private void autoCreateEntryByBOM(int rowIndex) {
        // While this page-cache flag is "true", handlers that check it ignore the field changes
        // made below. It is reset only at the end of the co-product branch.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        // Existing child rows are removed first, so expanding the BOM again does not leave
        // duplicate co-product rows.
        this.autoChangeCoproduct(rowIndex, "deleteentry");
        String productType = this.getModel().getValue("producttype", rowIndex).toString();
        if (!StringUtils.equals("C", productType)) {
            return;
        } else {
            DynamicObject bom = (DynamicObject)this.getModel().getValue("bomid", rowIndex);
            DynamicObject mftOrg = (DynamicObject)this.getModel().getValue("org");
            if (bom != null && bom.getBoolean("iscoproduct")) {
                BigDecimal mainBaseQty = (BigDecimal)this.getModel().getValue("baseqty", rowIndex);
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                for (DynamicObject coproduct : bomentry) {

                    DynamicObject dymftmaterial = (DynamicObject)coproduct.get("copentrymaterial");
                    DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(dymftmaterial.getPkValue());
                    // Only BOM lines whose material is marked as a joint product get a child row.
                    if (!mftmaterial.getBoolean("isjointproduct")) {
                        continue;
                    }

                    int insertRowIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                    Date expendbomtime = (Date)this.getModel().getValue("expendbomtime", rowIndex);
                    // With no expansion time on the parent row, the validity check uses the
                    // current time.
                    if (null == expendbomtime) {
                        expendbomtime = new Date();
                    }

                    // only co-product lines valid at the BOM expansion time are copied
                    Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                    Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");
                    // Both bounds are inclusive: the line is copied when validdate <= expansion
                    // time <= invaliddate.
                    if (!expendbomtime.before(copentryvaliddate) && !expendbomtime.after(copentryinvaliddate)) {
                        // A copentrytype of "10720" makes the child type "A"; any other value
                        // makes it "B".
                        this.getModel().setValue("producttype", "10720".equals(coproduct.getString("copentrytype")) ? "A" : "B", insertRowIndex);
                        this.getModel().setValue("material", coproduct.get("copentrymaterial"), insertRowIndex);
                        // The plan flag is raised only around the supplyrule copy and lowered
                        // right after it.
                        this.getPageCache().put("isIgnoreChangeListenerPlan", "true");
                        this.getModel().setValue("supplyrule", this.getModel().getValue("supplyrule", rowIndex), insertRowIndex);
                        this.getPageCache().put("isIgnoreChangeListenerPlan", "false");
                        DynamicObject material = (DynamicObject)mftmaterial.get("masterid");
                        this.getModel().setValue("materielmasterid", material, insertRowIndex);
                        // The master material is reloaded from cache, so baseunit and auxptyunit
                        // are available for the unit and quantity steps below.
                        material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                        this.setAuxpropLock(material);
                        DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                        this.getModel().setValue("unit", unitDO, insertRowIndex);
                        DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                        DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                        int precision = baseunitDO.getInt("precision");
                        String precisionAccount = baseunitDO.getString("precisionaccount");
                        // Same rule as a quantity change: co-product qty × parent base qty, then
                        // rounded to the base unit's precision. For example, 0.25 × 8 = 2.00 at
                        // precision 2. precisionaccount must parse as an integer or this throws.
                        BigDecimal baseQty = coproduct.getBigDecimal("copentryqty").multiply(mainBaseQty).setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                        // The rounded base qty is converted into the manufacturing unit. qty and
                        // planqty both start from this value.
                        BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
                        this.getModel().setValue("baseunit", baseunitDO, insertRowIndex);
                        this.getModel().setValue("auxptyunit", auxunitDO, insertRowIndex);
                        this.getModel().setValue("producedept", this.getModel().getValue("producedept", rowIndex), insertRowIndex);
                        this.getModel().setValue("tracknumber", this.getModel().getValue("tracknumber", rowIndex), insertRowIndex);
                        this.getModel().setValue("qty", qty, insertRowIndex);
                        this.getModel().setValue("planqty", qty, insertRowIndex);
                        this.getModel().setValue("planbegintime", this.getModel().getValue("planbegintime", rowIndex), insertRowIndex);
                        this.getModel().setValue("planendtime", this.getModel().getValue("planendtime", rowIndex), insertRowIndex);
                        this.getModel().setValue("expendbomtime", this.getModel().getValue("expendbomtime", rowIndex), insertRowIndex);
                        this.getModel().setValue("inwardept", this.getModel().getValue("inwardept", rowIndex), insertRowIndex);
                        this.getModel().setValue("processroute", this.getModel().getValue("processroute", rowIndex), insertRowIndex);
                        this.getModel().setValue("routereplace", this.getModel().getValue("routereplace", rowIndex), insertRowIndex);
                        this.getModel().setValue("outputoperation", coproduct.get("copentryoperation"), insertRowIndex);
                        // The child takes the parent's BOM, looked up by number, and the field is
                        // then locked.
                        this.getModel().setItemValueByNumber("bomid", bom.getString("number"), insertRowIndex);
                        this.setMaterialInvInfo(insertRowIndex);
                        this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"bomid"});
                        String entitytype = this.getModel().getDataEntityType().getName();
                        if ("pom_xmftorder".equals(entitytype)) {
                            this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"srcbillno"});
                        }
                        DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", insertRowIndex);
                        this.fillEntryQualityorg(entryentity, mftOrg, insertRowIndex);
                        if (null != entryentity) {
                            // The aux quantity is recomputed from the new base qty. updateView is
                            // needed so the grid shows the new value.
                            AuxQtyAndUnitHelper.changeUntAndQty(entryentity, material, auxunitDO, "baseqty", "baseunit", "auxptyqty");
                            this.getView().updateView("auxptyqty", insertRowIndex);
                        }
                    }
                }

                // The parent row is expanded so the newly inserted children are visible.
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
                treeEntryGrid.expand(rowIndex);
            }

            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    // Propagates a change of the main row to its co-product/by-product child rows
    private void autoChangeCoproduct(int rowIndex, String changekey) {
        long rowid = (Long)this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        Map<String,Map> mMap = this.initBatchQueryMap(this.getModel().getEntryEntity("treeentryentity"));
        Map<Object,DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");
        // Rows are walked from last to first so that deleting a child row does not shift the
        // indices of rows not yet visited. A child is any row whose type is not "C" and whose pid
        // equals this row's id. A missing pid counts as 0.
        for(int i = rowCount - 1; i >= 0; --i) {
            String producttype = (String)this.getModel().getValue("producttype", i);
            if (!"C".equals(producttype)) {
                long pid = null == this.getModel().getValue("pid", i) ? 0L : (Long)this.getModel().getValue("pid", i);
                if (rowid != pid) {
                    continue;
                }

                switch(changekey) {
                    case "deleteentry":
                        this.getModel().deleteEntryRow("treeentryentity", i);
                        break;
                    case "qty":
                        BigDecimal mainBaseQty = (BigDecimal)this.getModel().getValue("baseqty", rowIndex);
                        DynamicObject bom = (DynamicObject)this.getModel().getValue("bomid", rowIndex);
                        DynamicObject copmaterial = (DynamicObject)this.getModel().getValue("material", i);
                        if (copmaterial == null || bom == null) {
                            continue;
                        }

                        QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                        qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                        DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                        // If the BOM has no line for this child's material, the child keeps its
                        // old quantities.
                        if (coproduct == null || coproduct.isEmpty()) {
                            continue;
                        }

                        DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", i);
                        DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                        DynamicObject material = mftmaterial.getDynamicObject("masterid");
                        DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                        DynamicObject unitDO = entryentity.getDynamicObject("unit");
                        int precision = baseunitDO.getInt("precision");
                        String precisionAccount = baseunitDO.getString("precisionaccount");
                        // Child base qty = BOM co-product qty × parent base qty, rounded to the
                        // child base unit's precision with its rounding mode. For example, 0.333 ×
                        // 10 = 3.330, which becomes 3.33 at precision 2. Only the first matching
                        // BOM line is used.
                        mainBaseQty = ((DynamicObject)coproduct.get(0)).getBigDecimal("copentry.copentryqty").multiply(mainBaseQty).setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                        this.getModel().setValue("baseqty", mainBaseQty, i);
                        BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                        this.getModel().setValue("qty", mainQty, i);
                        if (null != entryentity) {
                            AuxQtyAndUnitHelper.changeUntAndQty(entryentity, null == entryentity.getDynamicObject("material") ? null : entryentity.getDynamicObject("material").getDynamicObject("masterid"), entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit", "auxptyqty");
                            this.getView().updateView("auxptyqty", i);
                        }

                        String entityType = this.getModel().getDataEntityType().getName();
                        // && binds tighter than ||, so planqty follows qty on the two order
                        // entities always, but on the two change entities only when the parent
                        // row's changetype is "A".
                        if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || StringUtils.equals("pom_xmftorder", entityType) && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString()) || StringUtils.equals("om_xmftorder", entityType) && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString())) {
                            this.getModel().setValue("planqty", mainQty, i);
                        }
                        break;
                    case "planbegintime":
                        Object begintime = this.getModel().getValue("planbegintime", rowIndex);
                        this.getModel().setValue("planbegintime", begintime, i);
                        break;
                    case "planendtime":
                        Object endtime = this.getModel().getValue("planendtime", rowIndex);
                        this.getModel().setValue("planendtime", endtime, i);
                        break;
                    case "expendbomtime":
                        Object expandbomtime = this.getModel().getValue("expendbomtime", rowIndex);
                        this.getModel().setValue("expendbomtime", expandbomtime, i);
                        break;
                    case "processroute":
                        Object process = this.getModel().getValue("processroute", rowIndex);
                        this.getModel().setValue("processroute", process, i);
                        // The route copied from the parent is locked on the child, so it cannot
                        // diverge.
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"processroute"});
                        break;
                    case "routereplace":
                        Object routereplace = this.getModel().getValue("routereplace", rowIndex);
                        this.getModel().setValue("routereplace", routereplace, i);
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"routereplace"});
                        break;
                    case "producedept":
                        Object producedetp = this.getModel().getValue("producedept", rowIndex);
                        this.getModel().setValue("producedept", producedetp, i);
                        break;
                    case "inwardept":
                        Object inwardept = this.getModel().getValue("inwardept", rowIndex);
                        this.getModel().setValue("inwardept", inwardept, i);
                        break;
                    case "srcbillno":
                        String entitytype = this.getModel().getDataEntityType().getName();
                        // Source-bill and plan/task status fields are copied only on the two
                        // change-bill entities.
                        if (!"pom_xmftorder".equals(entitytype) && !StringUtils.equals("om_xmftorder", entitytype)) {
                            break;
                        }

                        Object srcbillno = this.getModel().getValue("srcbillno", rowIndex);
                        this.getModel().setValue("srcbillno", srcbillno, i);
                        Object srcbillid = this.getModel().getValue("srcbillid", rowIndex);
                        this.getModel().setValue("srcbillid", srcbillid, i);
                        Object planstatus = this.getModel().getValue("planstatus", rowIndex);
                        Object plantime = this.getModel().getValue("plansuretime", rowIndex);
                        this.getModel().setValue("planstatus", planstatus, i);
                        this.getModel().setValue("plansuretime", plantime, i);
                        Object taskstatus = this.getModel().getValue("taskstatus", rowIndex);
                        this.getModel().setValue("taskstatus", taskstatus, i);
                        Object transmittime = this.getModel().getValue("transmittime", rowIndex);
                        this.getModel().setValue("transmittime", transmittime, i);
                        Object startworktime = this.getModel().getValue("startworktime", rowIndex);
                        this.getModel().setValue("startworktime", startworktime, i);
                        break;
                    case "workcenter":
                        Object workcenter = this.getModel().getValue("workcenter", rowIndex);
                        this.getModel().setValue("workcenter", workcenter, i);
                        break;
                    case "tracknumber":
                        Object tracknumber = this.getModel().getValue("tracknumber", rowIndex);
                        this.getModel().setValue("tracknumber", tracknumber, i);
                        break;
                    case "bdproject":
                        Object bdProject = this.getModel().getValue("bdproject", rowIndex);
                        this.getModel().setValue("bdproject", bdProject, i);
                        break;
                    case "planscope":
                        Object planscope = this.getModel().getValue("planscope", rowIndex);
                        this.getModel().setValue("planscope", planscope, i);
                        break;
                    case "supplyrule":
                        Object supplyrule = this.getModel().getValue("supplyrule", rowIndex);
                        this.getModel().setValue("supplyrule", supplyrule, i);
                }
            }
        }

    }

    // Main product rows that already have stock records cannot change material or product type
    private void lockMaterialAfterSave() {
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            Set<Long> entryidSet = new HashSet<>(16);

            for(int i = 0; i < entryRowCount; ++i) {
                String producttype = (String)this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Object entryPK = this.getModel().getValue("treeentryentity.id", i);
                    entryidSet.add((Long)entryPK);
                }
            }

            Map<Long, Long> stockMap = new HashMap<>(16);
            // The stock query is skipped when there are no main rows.
            if (!entryidSet.isEmpty()) {
                QFilter qFilter = new QFilter("orderentryid", "in", entryidSet);
                DataSet dataSet = QueryServiceHelper.queryDataSet("queryStockData", "pom_mftstock", "id,orderentryid", new QFilter[]{qFilter}, "");
                Throwable e = null;

                // This closes the DataSet on every path. A failure while closing is added as
                // suppressed to an exception already in flight.
                try {
                    while(dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long id = row.getLong("id");
                        Long orderentryid = row.getLong("orderentryid");
                        // Only the presence of an entry id matters here, so a later stock id for
                        // the same entry simply replaces an earlier one.
                        stockMap.put(orderentryid, id);
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (dataSet != null) {
                        if (e != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }
            }

            for(int i = 0; i < entryRowCount; ++i) {
                String producttype = (String)this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Long entryPK = (Long)this.getModel().getValue("treeentryentity.id", i);
                    if (stockMap.containsKey(entryPK)) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"material", "producttype"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"material", "producttype"});
                    }
                }
            }
        }

    }

    /**
     * Clears the BOM on every row whose BOM type is not among the selected types. An empty
     * selection clears every row's BOM.
     */
    private void clearEntryBOM(DynamicObjectCollection newbomtype) {
        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            for(int i = 0; i < entryRowCount; ++i) {
                DynamicObject bom = (DynamicObject)this.getModel().getValue("bomid", i);
                if (null != bom && !pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    this.clearEntryField("bomid", i);
                }
            }
        }

    }

    private void clearEntryField(String colName, int rowIndex) {
        // Change handlers that check the flag do not react to this programmatic clear.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        this.getModel().setValue(colName, null, rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Returns the index of the "C" row whose id equals the child's pid, or -1 when no such row
     * exists.
     */
    private int getParentRowIndex(int childIndex) {
        long pid = null == this.getModel().getValue("pid", childIndex) ? 0L : (Long)this.getModel().getValue("pid", childIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        for(int i = rowCount - 1; i >= 0; --i) {
            String producttype = (String)this.getModel().getValue("producttype", i);
            if ("C".equals(producttype)) {
                long rowid = (Long)this.getModel().getValue("treeentryentity.id", i);
                if (rowid == pid) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * For an accounting org, the result is the orgs returned by getAllToOrg for it. Otherwise, the
     * lookup starts from the first org returned by getFromOrgs, or from the org's company when
     * there is none. The list may be empty.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        if (this.checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // When no company is found, the lookup runs with id 0.
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : Long.valueOf(0L);
                Long longFromOrg = (Long)fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }

        return filterList;
    }

    private boolean checkOrgIsAccount(Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    // Audited routes of the org that apply to the material itself, to one of its groups, or to all materials
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long)org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        // The material is reloaded by id so masterid and mftcontrolentry are present whatever
        // fields the caller loaded.
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long)group.getDynamicObject("materialcontrol").getPkValue());
        }

        // The resulting condition is org filter AND status "C" AND (type A for this material OR
        // type B in its groups OR type C).
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        // Without control groups, the group clause is left out, and only the material-specific and
        // "C" types can match.
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }

        statusFilter.or(typeC);
        result.and(statusFilter);
        return result;
    }

    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {
        String selectProperties = "id,version.effectivedate";
        Object invokeBizService = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        // Returns null when the cached query yields nothing. Otherwise, filterByorderBy picks one
        // route from the map, which is loaded with only id and version.effectivedate.
        if (invokeBizService != null) {
            Map<Object, DynamicObject> processrouteMap = (Map)invokeBizService;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        } else {
            return null;
        }
    }

}
