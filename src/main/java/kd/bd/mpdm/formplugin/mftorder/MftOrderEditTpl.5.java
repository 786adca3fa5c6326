package kd.bd.mpdm.formplugin.mftorder;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    /**
     * Exact, case-sensitive operation keys that isBizOperation recognises as business operations.
     */
    private static Set<String> bizOp = Sets.newHashSet(new String[]{"keep", "cancel", "multransmit", "hold", "error", "transmit", "untransmit", "beginwork", "unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial"});

    /**
     * Returns true only when the current transaction type lists BOM types and the version BOM's
     * type is one of them. An empty list or a BOM with no type gives false. Expects
     * "transactiontype" to be set on the model.
     */
    private boolean checkManuVersionBOMType(DynamicObject versionBom) {
        DynamicObject transtype = (DynamicObject) getModel().getValue("transactiontype");
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());
        DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return false;
        }
        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");
        // Compares primary keys: the multi-select BOM types are turned into their pk values before
        // the membership test.
        if (bomtype == null || !MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains(bomtype.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * A null route is accepted. Otherwise the route must exist with this id and also satisfy
     * routeFilter.
     */
    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        if (versionRoute == null) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        return QueryServiceHelper.exists("pdm_route", new QFilter[]{qFilter, routeFilter});
    }

    /**
     * A key not in the set, including null, gives false.
     */
    public static boolean isBizOperation(String key) {
        if (bizOp.contains(key)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Copies the tree-entry row at rowIndex into the flat "entry*" header fields. A null entry
     * clears them and sets "entryseq" to -1, meaning no row is shown. The isIgnoreChangeListener
     * flag keeps field-change handlers from treating these writes as user edits.
     */
    private void showOtherInfo(DynamicObject entry, int rowIndex) {
        getPageCache().put("isIgnoreChangeListener", "true");
        if (entry == null) {
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            setOhterEntryYieldrate(rowIndex, true);
            getModel().setValue("entryinwardept", null);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("entrylocation", null);
            getModel().setValue("entryiscontrolqty", null);
            getModel().setValue("entryinwarmax", null);
            getModel().setValue("entryinwarmin", null);
            getModel().setValue("entryrcvinhighlimit", null);
            getModel().setValue("entryrcvinlowlimit", null);
            getModel().setValue("entryoutputoperation", null);
            getModel().setValue("entryrptqty", null);
            getModel().setValue("entryreportqty", null);
            getModel().setValue("entryworkwasteqty", null);
            getModel().setValue("entrymtlcostqty", null);
            getModel().setValue("entryqualifiedqty", null);
            getModel().setValue("entryunqualifiedqty", null);
            getModel().setValue("entryscrapqty", null);
            getModel().setValue("entryrepairqty", null);
            getModel().setValue("entryreworkqty", null);
            getModel().setValue("entrypickingpairs", null);
            getModel().setValue("entrystockqty", null);
            getModel().setValue("entryquainwaqty", null);
            getModel().setValue("entryunquainwaqty", null);
            getModel().setValue("entryscrinwaqty", null);
            getModel().setValue("entryrepinwaqty", null);
            getModel().setValue("entryplansuretime", null);
            getModel().setValue("entrytransmittime", null);
            getModel().setValue("entrystartworktime", null);
            getModel().setValue("entryendworktime", null);
            getModel().setValue("entryclosetime", null);
            getModel().setValue("entrycompletime", null);
            getModel().setValue("entrysourcebilltype", null);
            getModel().setValue("entrysourcebillnumber", null);
            getModel().setValue("entrysourceentryseq", null);
            getModel().setValue("entryunit", null);
            getModel().setValue("entryseq", -1);
            getModel().setValue("entrybaseunit", null);
            getModel().setValue("entrybaseqty", null);
            getModel().setValue("entryauxptyunit", null);
            getModel().setValue("entryauxptyqty", null);
            getModel().setValue("entryacceptqty", null);
            getModel().setValue("entrysrcsplitbillnumber", null);
            getModel().setValue("entrysrcsplitbillseq", null);
            return;
        }
        DynamicObject material = (DynamicObject) entry.get("material");
        DynamicObject auxproperty = (DynamicObject) entry.get("auxproperty");
        DynamicObject inwardept = (DynamicObject) entry.get("inwardept");
        DynamicObject unit = (DynamicObject) entry.get("unit");
        DynamicObject warehouse = (DynamicObject) entry.get("warehouse");
        DynamicObject location = (DynamicObject) entry.get("location");
        boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        BigDecimal inwarmax = entry.getBigDecimal("inwarmax");
        BigDecimal inwarmin = entry.getBigDecimal("inwarmin");
        DynamicObject outputoperation = (DynamicObject) entry.get("outputoperation");
        BigDecimal rptqty = entry.getBigDecimal("rptqty");
        BigDecimal reportqty = entry.getBigDecimal("reportqty");
        BigDecimal workwasteqty = entry.getBigDecimal("workwasteqty");
        BigDecimal mtlcostqty = entry.getBigDecimal("mtlcostqty");
        BigDecimal qualifiedqty = entry.getBigDecimal("qualifiedqty");
        BigDecimal unqualifiedqty = entry.getBigDecimal("unqualifiedqty");
        BigDecimal scrapqty = entry.getBigDecimal("scrapqty");
        BigDecimal repairqty = entry.getBigDecimal("repairqty");
        BigDecimal reworkqty = entry.getBigDecimal("reworkqty");
        BigDecimal pickingpairs = entry.getBigDecimal("pickingpairs");
        BigDecimal stockqty = entry.getBigDecimal("stockqty");
        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
        BigDecimal repinwaqty = entry.getBigDecimal("repinwaqty");
        Date plansuretime = entry.getDate("plansuretime");
        Date transmittime = entry.getDate("transmittime");
        Date startworktime = entry.getDate("startworktime");
        Date endworktime = entry.getDate("endworktime");
        Date closetime = entry.getDate("closetime");
        Date completetime = entry.getDate("completime");
        String sourcebilltype = entry.getString("sourcebilltype");
        String sourcebillnumber = entry.getString("sourcebillnumber");
        String sourceentryseq = entry.getString("sourceentryseq");
        BigDecimal entryrcvinhighlimit = entry.getBigDecimal("rcvinhighlimit");
        BigDecimal entryrcvinlowlimit = entry.getBigDecimal("rcvinlowlimit");
        // These four values come from the model at rowIndex, not from entry, so rowIndex must
        // point at the same row as entry.
        DynamicObject baseunit = (DynamicObject) getModel().getValue("baseunit", rowIndex);
        BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
        DynamicObject auxunit = (DynamicObject) getModel().getValue("auxptyunit", rowIndex);
        BigDecimal auxqty = (BigDecimal) getModel().getValue("auxptyqty", rowIndex);
        BigDecimal estscrapqty = entry.getBigDecimal("estscrapqty");
        BigDecimal acceptqty = entry.getBigDecimal("acceptqty");
        String srcsplitbillnumber = entry.getString("srcsplitbillnumber");
        DynamicObject srcsplitbillseq = entry.getDynamicObject("srcsplitbillseq");
        // With no split source row, "entrysrcsplitbillseq" is not written here and keeps the value
        // it already had.
        if (null != srcsplitbillseq) {
            String entrysrcsplitbillseq = srcsplitbillseq.getString("entryseq");
            getModel().setValue("entrysrcsplitbillseq", entrysrcsplitbillseq);
        }
        setOhterEntryYieldrate(rowIndex, false);
        getModel().setValue("entrymaterial", material);
        getModel().setValue("entryunit", unit);
        getModel().setValue("entryauxproperty", auxproperty);
        getModel().setValue("entryinwardept", inwardept);

        // The flag is set again so it is "true" for the remaining writes, whatever the calls above
        // did to it.
        getPageCache().put("isIgnoreChangeListener", "true");
        getModel().setValue("entrywarehouse", warehouse);
        getModel().setValue("entrylocation", location);
        getModel().setValue("entryiscontrolqty", Boolean.valueOf(iscontrolqty));
        getModel().setValue("entryinwarmax", inwarmax);
        getModel().setValue("entryinwarmin", inwarmin);
        getModel().setValue("entryoutputoperation", outputoperation);
        getModel().setValue("entryrptqty", rptqty);
        getModel().setValue("entryreportqty", reportqty);
        getModel().setValue("entryworkwasteqty", workwasteqty);
        getModel().setValue("entrymtlcostqty", mtlcostqty);
        getModel().setValue("entryqualifiedqty", qualifiedqty);
        getModel().setValue("entryunqualifiedqty", unqualifiedqty);
        getModel().setValue("entryscrapqty", scrapqty);
        getModel().setValue("entryrepairqty", repairqty);
        getModel().setValue("entryreworkqty", reworkqty);
        getModel().setValue("entrypickingpairs", pickingpairs);
        getModel().setValue("entrystockqty", stockqty);
        getModel().setValue("entryquainwaqty", quainwaqty);
        getModel().setValue("entryunquainwaqty", unquainwaqty);
        getModel().setValue("entryscrinwaqty", scrinwaqty);
        getModel().setValue("entryrepinwaqty", repinwaqty);
        getModel().setValue("entryplansuretime", plansuretime);
        getModel().setValue("entrytransmittime", transmittime);
        getModel().setValue("entrystartworktime", startworktime);
        getModel().setValue("entryendworktime", endworktime);
        getModel().setValue("entryclosetime", closetime);
        getModel().setValue("entrycompletime", completetime);
        getModel().setValue("entrysourcebilltype", sourcebilltype);
        getModel().setValue("entrysourcebillnumber", sourcebillnumber);
        getModel().setValue("entrysourceentryseq", sourceentryseq);
        // Stores the grid row index, so -1 from the null branch can never clash with a real row.
        getModel().setValue("entryseq", Integer.valueOf(rowIndex));
        getModel().setValue("entryrcvinhighlimit", entryrcvinhighlimit);
        getModel().setValue("entryrcvinlowlimit", entryrcvinlowlimit);
        getModel().setValue("entrybaseunit", baseunit);
        getModel().setValue("entrybaseqty", baseqty);
        getModel().setValue("entryauxptyunit", auxunit);
        getModel().setValue("entryauxptyqty", auxqty);
        getModel().setValue("entryestscrapqty", estscrapqty);
        getModel().setValue("entryacceptqty", acceptqty);
        getModel().setValue("entrysrcsplitbillnumber", srcsplitbillnumber);
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Sets which header detail fields are editable for the selected entry row. Reads
     * "entrywarehouse" from the model, so showOtherInfo must run first for that value to belong to
     * this entry.
     */
    private void setSomeControl(DynamicObject entry) {
        getPageCache().put("isIgnoreChangeListener", "true");
        if (entry == null) {
            getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryinwardept"});
            getView().setEnable(Boolean.FALSE, new String[]{"entrywarehouse"});
            getView().setEnable(Boolean.FALSE, new String[]{"entrylocation"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryiscontrolqty"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmax"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmin"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
            getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap2"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{"entryinwardept"});
            getView().setEnable(Boolean.TRUE, new String[]{"entrywarehouse"});
            getView().setEnable(Boolean.TRUE, new String[]{"entryiscontrolqty"});
            Object warehouseObj = getModel().getValue("entrywarehouse");
            // With no warehouse, the enabled state of "entrylocation" is left as it was.
            if (null != warehouseObj) {
                DynamicObject warehouse = (DynamicObject) warehouseObj;
                long warehouseId = warehouse.getLong("id");
                // Reloads only "isopenlocation" from cache, because the value on the form may not
                // carry that property. Locations are editable only for warehouses with location
                // management on.
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(warehouseId), "bd_warehouse", "isopenlocation");
                boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                if (isopenlocation) {
                    getView().setEnable(Boolean.TRUE, new String[]{"entrylocation"});
                } else {
                    getView().setEnable(Boolean.FALSE, new String[]{"entrylocation"});
                }
            }
            // When quantity control is on, only the receive limits are enabled. The inward max/min
            // fields keep their current enabled state in that branch.
            if (entry.getBoolean("iscontrolqty")) {
                getView().setEnable(Boolean.TRUE, new String[]{"entryrcvinhighlimit", "entryrcvinlowlimit"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit"});
            }
            DynamicObject material = (DynamicObject) entry.get("material");
            if (material != null) {
                // The entry's material is the manufacturing-info record. Its "masterid" leads to
                // the base material, which holds "isuseauxpty".
                DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_materialmftinfo");
                material = (DynamicObject) mftmaterial.get("masterid");
                material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
                setAuxpropLock(material);
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            }
            String producttype = entry.getString("producttype");
            // Product type "C" rows cannot have an output operation and get "advconbaritemap2"
            // enabled. All other types get the reverse.
            if ("C".equals(producttype)) {
                getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
                getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap2"});
            } else {
                getView().setEnable(Boolean.TRUE, new String[]{"entryoutputoperation"});
                getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap2"});
            }
        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Disables the same fields as setSomeControl's null branch. It does not touch
     * "advconbaritemap2" or the listener flag.
     */
    private void lockSomeControls() {
        getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryinwardept"});
        getView().setEnable(Boolean.FALSE, new String[]{"entrywarehouse"});
        getView().setEnable(Boolean.FALSE, new String[]{"entrylocation"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryiscontrolqty"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmax"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmin"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
    }

    /**
     * Finds the BOM for this row's material, org and manufacturing version that is effective at
     * the row's expand date, or at the current time when that date is blank. Expects "org" to be
     * set.
     */
    private void setECNVersionByExpandDate(int rowIndex, DynamicObject pkmaterial, DynamicObject manuversion) {
        Date expendbomtime = (Date) getModel().getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        // Stays null, meaning no BOM type restriction, when there is no transaction type or it
        // lists no BOM types. This differs from checkManuVersionBOMType, where an empty list means
        // no BOM passes.
        Set<Long> bomTypeIDSet = null;
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    bomTypeIDSet.add(Long.valueOf(dyn.getLong("fbasedataid_id")));
                }
            }
        }
        String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr);
        // A found BOM is written with change listeners active so they react to it. Only the
        // clearing write below is hidden from them.
        if (bom != null) {
            getModel().setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            getPageCache().put("isIgnoreChangeListener", "true");
            getModel().setValue("bomid", null, rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * Selects a default transaction type for the current org. It must be audited ("C"), enabled
     * and flagged by "isfault", and the set is narrowed further by the form's entity.
     */
    private void setDefaultTrans() {
        DynamicObject dept = (DynamicObject) getModel().getValue("org");
        if (dept == null) {
            return;
        }
        QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", Long.valueOf(dept.getLong("id"))));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        String entityId = getView().getEntityId();
        switch (entityId) {
            case "pom_mroorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "7"));
                break;
            case "pom_mftorder":
                // The om and pom manufacturing orders are each pinned to one fixed transaction
                // type id.
                qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("738166303168232448")));
                break;
            case "om_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("1213802446967548928")));
                break;
            default:
                break;
        }
        // Which entry counts as the first depends on the iteration order of the returned map. A
        // null map leaves the field unchanged.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", "number,name", new QFilter[]{qFilter});
        if (null != load) {
            DynamicObject trans = null;
            Iterator iterator = load.entrySet().iterator();
            // take the first non-null transaction type; leave the field unchanged if there is none
            while (true) {
                if (!iterator.hasNext()) {
                    return;
                }
                Map.Entry<Object, DynamicObject> entry = (Map.Entry<Object, DynamicObject>) iterator.next();
                trans = entry.getValue();
                if (null != trans) {
                    break;
                }
            }
            getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
        }
    }

    /**
     * A null material leaves "entryauxproperty" enablement unchanged.
     */
    private void setAuxpropLock(DynamicObject material) {
        if (material != null) {
            boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                getView().setEnable(Boolean.TRUE, new String[]{"entryauxproperty"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            }
        }
    }

    /**
     * Limits the material picker to main-product or joint-product materials according to the row's
     * product type. It may also filter on the suspend flag, depending on the transaction type's
     * "shutdowncontrol".
     */
    private void setMaterialF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        // With no selected row the picker opens without these filters and is not cancelled.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        if (transactiontype == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Uses the event's row rather than the grid selection used by the check above.
        int currentrow = evt.getRow();
        String producttype = (String) getModel().getValue("producttype", currentrow);
        QFilter qFilter1 = null;
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            qFilter1 = new QFilter("ismainproduct", "=", "1");
        } else {
            qFilter1 = new QFilter("isjointproduct", "=", "1");
        }
        QFilter qfilter2 = null;
        // "1" adds no suspend filter, "2" allows only suspended materials, "3" only unsuspended
        // ones. Any other value also adds no filter.
        if (!"1".equals(transactiontype.get("shutdowncontrol").toString())) {
            if ("2".equals(transactiontype.get("shutdowncontrol").toString())) {
                qfilter2 = new QFilter("suspend", "=", "1");
            } else if ("3".equals(transactiontype.get("shutdowncontrol").toString())) {
                qfilter2 = new QFilter("suspend", "=", "0");
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (qfilter2 == null) {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1.and(qfilter2));
        }
    }

    /**
     * Limits the manufacturing version picker to versions for the first selected row's material.
     * Both the row's quantity and expand date must fall within the version's ranges, inclusive on
     * both ends. For example, qty 50 matches beginqty 0 / endqty 100, and matches beginqty 50 as
     * well.
     */
    private void setManuversionF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
        Date expendbomtime = (Date) getModel().getValue("expendbomtime", rowIndex);
        QFilter qfilter1 = new QFilter("beginqty", "<=", qty).and(new QFilter("endqty", ">=", qty));
        qfilter1.and(new QFilter("begindate", "<=", expendbomtime).and(new QFilter("enddate", ">=", expendbomtime)));
        DynamicObject mftmaterial = (DynamicObject) getModel().getValue("material", rowIndex);
        if (mftmaterial != null) {
            qfilter1.and(new QFilter("material", "=", mftmaterial.getPkValue()));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Single selection, since the row holds one version.
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
        evt.setCancel(true);
    }
}
