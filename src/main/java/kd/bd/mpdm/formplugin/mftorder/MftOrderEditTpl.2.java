package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        BeforeF7SelectListener {

    /*
     * 变更生产事务类型
     */
    private void propChangeTransactionType(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        DynamicObject transactiontype = (DynamicObject) newValue;
        String stockmaterials;
        if (transactiontype != null) {
            // The transaction type pk is cast to Long, so it must be a Long.
            long transId = (Long) transactiontype.getPkValue();
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
            DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
            String bizTypeName = "";
            if (bizType != null) {
                bizTypeName = bizType.getString("name");
            }
            // 赋值到业务类型
            this.getModel().setValue("biztype", bizTypeName);
            DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
            stockmaterials = transactiontype.getString("stockmaterials");
            
            // 用料清单按BOM展开时BOM类型不能为空，否则恢复原事务类型并退出
            if (CollectionUtils.isEmpty(newbomtype) && "A".equals(stockmaterials)) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("生产事务类型 %1$s 的用料清单为按BOM展开，BOM类型不能为空",
                                        "MftOrderEditTpl_57", "bd-mpdm-formplugin", new Object[0]),
                                transactiontype.getString("name")));
                // 恢复生产事务类型
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.getModel().setValue("transactiontype", oldValue);
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            
            // The BOM comparison only runs when a previous type existed, so the first selection
            // never clears entry BOMs.
            if (oldValue != null) {
                DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue)
                        .getDynamicObjectCollection("bomtypes");
                // Entry BOMs are cleared when BOM types go from empty to non-empty or back, or
                // when any old type is missing from the new set. Both empty, or a new set that
                // only adds types, keeps the entry BOMs.
                if ((CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype)
                        && CollectionUtils.isNotEmpty(newbomtype)
                        && !compareBomtypes(oldbomtype, newbomtype))) {
                    clearEntryBOM(newbomtype);
                }
            }
        } else {
            // 赋值到业务类型
            this.getModel().setValue("biztype", null);
        }
    }

    // 判断原BOM类型是否都包含在新BOM类型中
    private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
        List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
        for (DynamicObject oldBomType : oldbomtypes) {
            // One-way subset check against the "fbasedataid_id" of each old type, so duplicates do
            // not matter and an empty old collection returns true.
            if (!newBomtypePks.contains(oldBomType.getLong("fbasedataid_id"))) {
                return false;
            }
        }
        return true;
    }

    /*
     * 变更展BOM时间
     */
    private void propChangeExpandBOMTime(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        if (bom == null || newValue == null) {
            return;
        }
        // The BOM is reloaded by pk for its version. The effect and invalid dates come from the
        // cached bd_bomversion record, and a BOM without a version is not checked.
        bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
        DynamicObject bomversion = (DynamicObject) bom.get("version");
        if (bomversion != null) {
            bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue(),
                    "bd_bomversion");
        } else {
            return;
        }
        Date effectdate = (Date) bomversion.getDate("effectdate");
        Date invaliddate = (Date) bomversion.getDate("invaliddate");
        Date expendbomtime = (Date) newValue;

        // The valid window includes effectdate and excludes invaliddate. An expand time equal to
        // invaliddate is rejected and the old value is written back.
        if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("展BOM时间修改后不在BOM有效期内，请重新修改",
                    "MftOrderEditTpl_1", "bd-mpdm-formplugin", new Object[0]));
            this.getModel().setValue("expendbomtime", oldValue, rowIndex);
        }
        // This runs whether or not the new time was rejected, so co-products follow whichever time
        // the row now holds.
        autoChangeCoproduct(rowIndex, "expendbomtime");
    }

    /*
     * 变更物料
     */
    private void propChangeMaterial(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        // With no transaction type nothing happens, including when the material is cleared.
        Object otransactype = this.getModel().getValue("transactiontype");
        if (otransactype == null)
            return;
        DynamicObject material = (DynamicObject) newValue,
                oldmaterial = (DynamicObject) oldValue;
        if (material != null) {
            // Dependent fields are reset only when the material's pk actually changes. Picking the
            // same material again keeps manuversion, processroute, tracknumber and the rest.
            if (oldmaterial == null || !material.getPkValue().equals(oldmaterial.getPkValue())) {
                this.getModel().setValue("entryyieldrate", null);
                this.getModel().setValue("yieldrate", Integer.valueOf(0), rowIndex);
                this.getModel().setValue("estscrapqty", Integer.valueOf(0), rowIndex);
                this.getModel().setValue("entryestscrapqty", null);
                this.getModel().setValue("manuversion", null, rowIndex);
                this.getModel().setValue("processroute", null, rowIndex);
                this.getModel().setValue("unit", null, rowIndex);
                this.getModel().setValue("configuredcode", null, rowIndex);
                this.getModel().setValue("tracknumber", null, rowIndex);
            }

            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            // A missing org is passed on as id 0.
            long deptId = dept == null ? 0L : (Long) dept.getPkValue();
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            this.getModel().setValue("entrymaterial", material);
            // The material variable is reused for three records in turn: the selected one, its
            // masterid, and then the master record from MaterialQueryHelper. entrymaterial must be
            // set before the first reassignment.
            material = (DynamicObject) mftmaterial.get("masterid");
            this.getModel().setValue("materielmasterid", material, rowIndex);
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            setAuxpropLock(material);

            this.getModel().setValue("unit", mftmaterial.get("mftunit"), rowIndex);
            // 处理生产部门字段
            Object pid = this.getModel().getValue("pid", rowIndex);
            // A pid that is null or 0 marks a top-level row, which takes the department from the
            // material. A child row copies producedept from its parent row instead. seq is
            // 1-based, so seq 3 reads row index 2. If no parent matches, producedept is left as it
            // was.
            if (pid == null || Long.parseLong(pid.toString()) == 0) {
                this.getModel().setValue("producedept", mftmaterial.get("departmentorgid"), rowIndex);
            } else {
                DynamicObjectCollection entryEntity = this.getModel()
                        .getEntryEntity("treeentryentity");
                for (DynamicObject entryObj : entryEntity) {
                    Long id = entryObj.getLong("id");
                    if (pid.equals(id)) {
                        Object deparOrg = this.getModel().getValue("producedept",
                                entryObj.getInt("seq") - 1);
                        this.getModel().setValue("producedept", deparOrg, rowIndex);
                        break;
                    }
                }
            }
            this.getModel().setValue("iscontrolqty", mftmaterial.get("isstoragelimit"), rowIndex);
            this.getModel().setValue("entryiscontrolqty", mftmaterial.get("isstoragelimit"));
            this.getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
            this.getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
            this.getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
            this.getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));
            this.getModel().setValue("isconreportqty", mftmaterial.get("isreportlimit"));
            this.getModel().setValue("repmaxrate", mftmaterial.get("rpthighlimit"));
            this.getModel().setValue("repminrate", mftmaterial.get("rptlowlimit"));
            setMaterialInvInfo(rowIndex);

            DynamicObject processroute = this.getProcessRoute(mftmaterial, dept);
            if (processroute != null) {
                this.getModel().setValue("processroute", processroute.getPkValue(), rowIndex);
            }
            // 根据展BOM时间设置ECN版本
            DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", rowIndex);
            this.setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"),
                    manuversion);
            // 更新其他分录的成品率
            setOhterEntryYieldrate(rowIndex, false);
            // 计算计划完工时间
            calPlanEndTime(rowIndex);

            // 获取物料是否需要检验
            DynamicObject qualityorg = (DynamicObject) this.getModel().getValue("qualityorg", rowIndex);
            long qualityorgId = qualityorg == null ? 0L : (Long) qualityorg.getPkValue();
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,
                    qualityorgId);
            this.getModel().setValue("isinspection", isinspection, rowIndex);

            // 按当前数量重新计算
            changeQtyOrUnit("qty", this.getModel().getValue("qty", rowIndex), rowIndex);
        } else {
            this.getModel().setValue("bomid", null, rowIndex);
            this.getModel().setValue("producedept", null, rowIndex);
            this.getModel().setValue("unit", null, rowIndex);
            this.getModel().setValue("processroute", null, rowIndex);
            this.getModel().setValue("entrymaterial", null);
            this.getModel().setValue("entryauxproperty", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            this.getModel().setValue("entryyieldrate", null);
            this.getModel().setValue("yieldrate", Integer.valueOf(0), rowIndex);
            this.getModel().setValue("estscrapqty", Integer.valueOf(0), rowIndex);
            this.getModel().setValue("entryestscrapqty", null);
            this.getModel().setValue("entryinwardept", null);
            this.getModel().setValue("inwardept", null, rowIndex);
            this.getModel().setValue("entrywarehouse", null);
            this.getModel().setValue("warehouse", null, rowIndex);
            this.getModel().setValue("isinspection", null, rowIndex);
            this.getModel().setValue("isconreportqty", null, rowIndex);
            this.getModel().setValue("repmaxrate", null, rowIndex);
            this.getModel().setValue("repminrate", null, rowIndex);
            this.getModel().setValue("configuredcode", null, rowIndex);
            this.getModel().setValue("tracknumber", null, rowIndex);
        }

    }

    /*
     * 变更品质检验组织
     */
    private void propChangeQualityorg(ChangeData cd) {
        Object newValue = cd.getNewValue();
        int rowIndex = cd.getRowIndex();
        long qualityorgId = 0L;
        DynamicObject mftmaterial = null;
        Object mftmaterialObj = this.getModel().getValue("material", rowIndex);
        if (null != mftmaterialObj) {
            mftmaterial = (DynamicObject) mftmaterialObj;
        }

        if (newValue != null) {
            DynamicObject qualityorg = (DynamicObject) newValue;
            // Clearing the quality org checks inspection with id 0. mftmaterial may also be null
            // when the row has no material.
            qualityorgId = qualityorg == null ? 0L : (Long) qualityorg.getPkValue();
        }
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, qualityorgId);
        this.getModel().setValue("isinspection", isinspection, rowIndex);

    }

    /**
     * 计算入库上限数量
     *
     * @param index 行索引
     * @return 基本单位为空时返回false
     */
    private boolean calHighQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        // The limit percentage comes from the non-row field entryrcvinhighlimit, while the
        // quantity and unit come from row index.
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinhighlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        // Returns false with a tip naming the 1-based row (index 2 shows "3"). No upper limit is
        // written in that case.
        if (baseunit == null) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录基本单位",
                            "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);

        // The ratio is divided to 4 decimals HALF_UP, then the product is scaled to the base
        // unit's precision and rounding mode. For example, baseqty 100 with limit 5 gives 100 ×
        // 1.0500 = 105.00, stored as 105 at precision 0. A limit of 12.345 becomes 0.1235.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE
                .add(highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        // 写入入库上限
        this.getModel().setValue("entryinwarmax", extraratioqty);
        this.getModel().setValue("inwarmax", extraratioqty, index);
        flag = true;
        return flag;
    }

    /**
     * 计算入库下限数量
     *
     * @param index 行索引
     * @return 基本单位为空时返回false
     */
    private boolean calLowQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        // highlimit holds the lower-limit percentage from entryrcvinlowlimit.
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinlowlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        if (baseunit == null) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录基本单位",
                            "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);

        // Same rounding as the upper limit, but subtracting: baseqty 100 with limit 5 gives 100 ×
        // 0.9500 = 95.00. A limit above 100 gives a negative quantity.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE
                .subtract(highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        // 写入入库下限
        this.getModel().setValue("entryinwarmin", extraratioqty);
        this.getModel().setValue("inwarmin", extraratioqty, index);
        flag = true;
        return flag;
    }
}
