package kd.bd.mpdm.formplugin.mftorder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 生产订单编辑页面插件模板：处理生产版本变更、表体行初始化、
 *              质检组织默认值、时间修改弹窗以及联副产品物料的批量查询。
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
                BeforeF7SelectListener {
        /**
         * These are the entry field names isHeadField accepts.
         */
        private static final String[] HEADFIELDS = { "entryoutputoperation", "entryauxproperty",
                        "entryinwardept", "entrywarehouse", "entrylocation",
                        "entryiscontrolqty", "entryrcvinhighlimit",
                        "entryrcvinlowlimit", "entryyieldrate" };

        /**
         * The match is exact and case-sensitive. Any name not in HEADFIELDS, null included,
         * returns false.
         */
        private boolean isHeadField(String fieldname) {
                List<String> headfields = Arrays.asList(HEADFIELDS);
                if (headfields.contains(fieldname)) {
                        return true;
                }
                return false;
        }

        /**
         * @param propName
         *                 变更字段名
         * @param newValue
         *                 新值
         * @param rowIndex
         *                 行号
         *                 说明：变更数量或单位后，重新计算辅计量数量与单位，并同步计划数量
         */
        private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
                // Quantity can be edited only while the row has a unit. Clearing the unit locks
                // "qty" on that row.
                if (StringUtils.equals("unit", propName)) {
                        this.getView().setEnable(newValue != null, rowIndex,
                                        new String[] { "qty" });
                }

                IDataModel bill = this.getModel();
                Object material = bill.getValue("material", rowIndex);

                // The material must be chosen before any conversion. Throwing stops the
                // recalculation and leaves plan quantity unchanged. The enable or lock on "qty"
                // above has already been applied by then.
                if (StringUtils.isBlank(material)) {
                        throw new KDBizException(
                                        ResManager.loadKDString("请先选择“物料信息”。", "MftOrderEditTpl_37",
                                                        "bd-mpdm-formplugin", new Object[] {}));
                }
                // Order matters here. The helper recalculates quantity, base quantity and
                // auxiliary quantity first, and the next line reads "qty" back from the model. So
                // the plan quantity gets the recalculated quantity, not the raw value that was
                // edited.
                AuxQtyAndUnitHelper.setAucBizQtyAndUnit(bill, rowIndex, propName, newValue);
                assignPlanQty(this.getView().getModel().getValue("qty", rowIndex), rowIndex);
                this.getView().updateView("qty", rowIndex);
                this.getView().updateView("baseqty", rowIndex);
                this.getView().updateView("auxptyqty", rowIndex);
        }

        /**
         * 生产组织权限校验
         *
         * @param listShowParameter
         * @param filters
         * @param keyEntity
         */
        private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters,
                        String keyEntity) {
                // The bill header org must already be set. Its primary key is parsed as a long, so
                // it has to be numeric.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Object orgPkValue = org.getPkValue();
                Long userId = RequestContext.get().getCurrUserId();
                String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
                String permItemId = "47150e89000000ac";
                long produceOrgId = Long.parseLong(orgPkValue.toString());
                int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity,
                                permItemId);
                // Access is granted only when the permission service returns exactly 1. Any other
                // result denies it.
                if (checkPermission != 1) {
                        return false;
                }

                return true;
        }

        /**
         * 生产订单、委外订单直接同步计划数量；变更单仅在变更类型为"A"的行上同步计划数量
         *
         * @param newValue
         *                 新值
         * @param rowIndex
         *                 行号
         */
        private void assignPlanQty(Object newValue, int rowIndex) {
                String entityType = this.getModel().getDataEntityType().getName();

                // Plan quantity follows every change on "pom_mftorder" and "om_mftorder" bills. On
                // the two change-bill types it follows only on rows whose change type is "A";
                // other rows keep their plan quantity. Because the test short-circuits,
                // "changetype" is read only for change bills, and there it must not be null, since
                // toString is called on it.
                if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType)
                                || (StringUtils.equals("pom_xmftorder", entityType)
                                                && StringUtils.equals("A", this.getModel()
                                                                .getValue("changetype", rowIndex)
                                                                .toString()))
                                || (StringUtils.equals("om_xmftorder", entityType)
                                                && StringUtils.equals("A", this.getModel()
                                                                .getValue("changetype", rowIndex)
                                                                .toString()))) {
                        this.getModel().setValue("planqty", newValue, rowIndex);
                }
        }

        private void propChangeManuVersion(ChangeData changeData) {
                int rowIndex = changeData.getRowIndex();
                Object newValue = changeData.getNewValue();

                // Clearing the version does nothing. This also makes the resets to null below end
                // here, without a second round of checks.
                if (newValue != null) {
                        String type = (String) this.getModel().getValue("producttype", rowIndex);
                        // Only rows of product type "C" take a new production version. afterAddRow
                        // gives that type to rows without a parent (pid 0). Child rows of type "A"
                        // ignore the change.
                        if (!StringUtils.equals("C", type)) {
                                return;
                        }

                        DynamicObject manuversion = (DynamicObject) newValue;
                        DynamicObject loadSingle = MsManuVersionQueryHelper
                                        .getDataCacheByID(manuversion.getPkValue());
                        DynamicObject versionBom = (DynamicObject) loadSingle.get("bom");
                        DynamicObject versionProcessroute = (DynamicObject) loadSingle.get("processroute");
                        DynamicObject material = (DynamicObject) this.getModel()
                                        .getValue("material", rowIndex);
                        DynamicObject org = (DynamicObject) this.getModel()
                                        .getValue("org");

                        // 校验生产版本中BOM的类型是否与生产事务类型中的BOM类型一致，不一致则清空生产版本
                        if (!checkManuVersionBOMType(versionBom)) {
                                this.getView().showTipNotification(
                                                ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。",
                                                                "MftOrderEditTpl_12", "bd-mpdm-formplugin",
                                                                new Object[] {}));
                                this.getModel().setValue("manuversion", null);
                                this.getModel().setValue("workcenter", null);
                                return;
                        }

                        // 校验生产版本中的工艺路线是否符合物料过滤条件，不符合则清空生产版本
                        QFilter routeQfilter = getProcessRouteFilter(material, org);
                        if (!checkManuVersionRoute(versionProcessroute, routeQfilter)) {
                                this.getView().showTipNotification(
                                                ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。",
                                                                "MftOrderEditTpl_13", "bd-mpdm-formplugin",
                                                                new Object[] {}));
                                this.getModel().setValue("manuversion", null);
                                return;
                        }

                        // bomid is written only when the BOM record is found. A record whose
                        // "enable" is not "1" clears bomid. A record that is missing leaves bomid
                        // as it was.
                        DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
                        if (null != bom) {
                                String bomEnable = bom.getString("enable");
                                if (StringUtils.equals("1", bomEnable)) {
                                        this.getModel().setValue("bomid", bom.getPkValue(),
                                                        rowIndex);
                                } else {
                                        this.getModel().setValue("bomid", null, rowIndex);
                                }
                        }
                        // Routing is touched only when the version carries one. An enabled route
                        // is set by id. A disabled route clears the field. A route not found in
                        // the cache leaves the row unchanged.
                        if (versionProcessroute != null) {
                                DynamicObject processroute = MsProcessRouteQueryHelper
                                                .getDataCacheByID(versionProcessroute.get("id"));
                                if (null != processroute) {
                                        String processrouteEnable = processroute.getString("enable");
                                        if (versionProcessroute != null && StringUtils.equals("1", processrouteEnable)) {
                                                this.getModel().setItemValueByID("processroute",
                                                                versionProcessroute.getPkValue(), rowIndex);
                                        } else {
                                                this.getModel().setValue("processroute", null, rowIndex);
                                        }
                                }
                        }

                        // 1、查询物料信息
                        DynamicObject mftmaterial = MaterialMftQueryHelper
                                        .getDataCacheByID(material.getPkValue());
                        // 2、ECN版本
                        setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), loadSingle);

                        // 3、自动带出BOM明细
                        if (null != bom) {
                                // Entry rows are generated whenever the BOM record was found,
                                // whatever the enable check above decided. The ECN version is set
                                // on the row before this step.
                                autoCreateEntryByBOM(rowIndex);
                        }
                }
        }

        /**
         * @param rowIndex
         *                 行号 设置物料库存信息
         */
        private void setMaterialInvInfo(int rowIndex) {
                // 库存组织
                DynamicObject org = (DynamicObject) this.getModel()
                                .getValue("inwardept", rowIndex);
                // 物料主档
                DynamicObject master = (DynamicObject) this.getModel()
                                .getValue("materielmasterid", rowIndex);
                // 查询物料库存信息
                DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, master);
                // 填写物料库存
                this.getModel().setValue("materielinv", materialInvInfo, rowIndex);
        }

        /**
         * @param entryentity
         *                    表体数据
         * @param mftOrg
         *                    生产组织
         * @param rowIndex
         *                    行号 更新该行的默认质检组织及是否质检
         */
        private void fillEntryQualityorg(DynamicObject entryentity, DynamicObject mftOrg, int rowIndex) {
                // Nothing is set when either the row or the production org is null.
                if (null != entryentity && null != mftOrg) {
                        // 优先取表体行上质检组织的值
                        DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");
                        // A quality org already on the row always wins. Only a row without one
                        // gets the default derived from the production org id.
                        long initOrgId = 0;
                        if (null != qualityorg) {
                                initOrgId = qualityorg.getLong("id");
                        } else {
                                // 如果质检组织为空，那么通过生产组织取默认质检组织
                                long mftOrgId = mftOrg.getLong("id");
                                initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId, "fisqc",
                                                "06");
                        }
                        // The quality org is written before the inspection flag is worked out.
                        // Both use the same initOrgId. The material is taken from the entryentity
                        // passed in, not read again from the model.
                        this.getModel().setValue("qualityorg", initOrgId, rowIndex);

                        // 更新是否质检
                        boolean isinspection = OrderQualityOrgService
                                        .getMaterialQCInfo(entryentity.getDynamicObject("material"), initOrgId);
                        this.getModel().setValue("isinspection", isinspection, rowIndex);
                }
        }

        /**
         * 质检组织F7过滤
         *
         * @param evt
         */
        private void filterQualityOrg(BeforeF7SelectEvent evt) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // isIncludeAllSub：true为包含拥有使用权的下级组织
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                // With no selected row, the range filter is skipped. The F7 still opens,
                // single-select and including subordinate orgs.
                if (entryGrid.getSelectRows().length == 0) {
                        // 说明没有选中行
                        return;
                }
                DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
                DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
                if (null == mftOrg) {
                        return;
                }
                // 该生产组织的质检范围的id集合;
                Long mftOrgId = mftOrg.getLong("masterid");
                List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc",
                                "06");
                // A null or empty range list adds no id filter, so the list is not limited to a
                // range.
                if (null != rangeList && rangeList.size() > 0) {
                        QFilter qfilter = new QFilter("id", "in", rangeList);
                        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
        }

        private void modclosetime() {
                TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
                int[] selectRows = orderEntry.getSelectRows();

                if (selectRows.length <= 0) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin",
                                                        new Object[] {}));
                        return;
                }

                DynamicObject mftOrderBill = this.getModel().getDataEntity();
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);

                // If no row info is built from the selection, no dialog opens and no message is
                // shown.
                if (rowInfos.size() > 0) {
                        String formId = "mpdm_ordermodetime";
                        String jsonString = SerializationUtils.toJsonString(rowInfos);
                        // All three time dialogs store the selected rows under the same cache key
                        // "billAndSelectRowMapList". Opening one dialog replaces the rows stored
                        // by another. The callback id passed below ("modCloseTime",
                        // "modTransmitTime", "modBookDate") tells the result apart.
                        this.getPageCache().put("billAndSelectRowMapList", jsonString);
                        FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                                        ResManager.loadKDString("修改关闭时间",
                                                        "MftOrderEditTpl_49", "bd-mpdm-formplugin", new Object[] {}),
                                        this,
                                        "modCloseTime", formId);
                        this.getView().showForm(showParameter);
                }
        }

        private void modtransmittime() {
                TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
                int[] selectRows = orderEntry.getSelectRows();

                if (selectRows.length <= 0) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin",
                                                        new Object[] {}));
                        return;
                }

                DynamicObject mftOrderBill = this.getModel().getDataEntity();
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);

                if (rowInfos.size() > 0) {
                        // Close time and transmit time share the form "mpdm_ordermodetime". Only
                        // the book date uses "mpdm_ordermodedate".
                        String formId = "mpdm_ordermodetime";
                        String jsonString = SerializationUtils.toJsonString(rowInfos);
                        this.getPageCache().put("billAndSelectRowMapList", jsonString);
                        FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                                        ResManager.loadKDString("修改下达时间",
                                                        "MftOrderEditTpl_50", "bd-mpdm-formplugin", new Object[] {}),
                                        this,
                                        "modTransmitTime", formId);
                        this.getView().showForm(showParameter);
                }
        }

        private void modBookDate() {
                TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
                int[] selectRows = orderEntry.getSelectRows();

                if (selectRows.length <= 0) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin",
                                                        new Object[] {}));
                        return;
                }

                DynamicObject mftOrderBill = this.getModel().getDataEntity();
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);

                if (rowInfos.size() > 0) {
                        String formId = "mpdm_ordermodedate";
                        String jsonString = SerializationUtils.toJsonString(rowInfos);
                        this.getPageCache().put("billAndSelectRowMapList", jsonString);
                        FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                                        ResManager.loadKDString("修改记账日期",
                                                        "MftOrderEditTpl_56", "bd-mpdm-formplugin", new Object[] {}),
                                        this,
                                        "modBookDate", formId);
                        this.getView().showForm(showParameter);
                }
        }

        @Override
        public void afterAddRow(AfterAddRowEventArgs args) {
                super.afterAddRow(args);
                String entityName = args.getEntryProp().getName();
                if (StringUtils.equals("treeentryentity", entityName)) {
                        // The production department, track number and project are copied from the
                        // parent row only to the first added row. The product type below is set on
                        // every added row.
                        this.getModel().setValue("producedept",
                                        this.getModel().getValue("producedept", args.getParentRow()),
                                        args.getRowDataEntities()[0].getRowIndex());
                        this.getModel().setValue("tracknumber",
                                        this.getModel().getValue("tracknumber", args.getParentRow()),
                                        args.getRowDataEntities()[0].getRowIndex());
                        this.getModel().setValue("bdproject",
                                        this.getModel().getValue("bdproject", args.getParentRow()),
                                        args.getRowDataEntities()[0].getRowIndex());

                        // 新增行时设置产品类型：无父行为"C"，有父行为"A"
                        RowDataEntity[] rowDataEntities = args.getRowDataEntities();
                        for (RowDataEntity rowDataEntity : rowDataEntities) {
                                int rowIndex = rowDataEntity.getRowIndex();
                                DynamicObject entryDyObj = rowDataEntity.getDataEntity();
                                long pid = entryDyObj.getLong("pid");
                                // A pid of 0 marks a top-level product row ("C"). Any other pid
                                // marks a child row ("A").
                                if (pid == 0) {
                                        this.getModel().setValue("producttype", "C", rowIndex);
                                } else {
                                        this.getModel().setValue("producttype", "A", rowIndex);
                                }
                                this.getView().updateView("producttype", rowIndex);
                        }
                }
        }

        /**
         * 查询BOM并设置
         *
         * @param rowIndex
         *                 行号
         */
        private void queryBomAndSet(int rowIndex) {
                DynamicObject material = (DynamicObject) this.getModel()
                                .getValue("material", rowIndex);
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
                DynamicObject manuversion = (DynamicObject) this.getModel()
                                .getValue("manuversion", rowIndex);
                Date expendbomtime = (Date) this.getModel()
                                .getValue("expendbomtime", rowIndex);
                // A row without an expand time looks up the BOM valid at the current moment.
                if (expendbomtime == null) {
                        expendbomtime = new Date();
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject transactiontype = (DynamicObject) this.getModel()
                                .getValue("transactiontype");
                // 传入BOM分类
                Set<Long> bomTypeIDSet = null;
                // bomTypeIDSet stays null when the bill has no transaction type or that type lists
                // no BOM types. Null is passed to the BOM lookup as it is, not as an empty set.
                if (transactiontype != null) {
                        DynamicObjectCollection bomtypes = transactiontype
                                        .getDynamicObjectCollection("bomtypes");
                        if (CollectionUtils.isNotEmpty(bomtypes)) {
                                bomTypeIDSet = new HashSet<>(16);
                                for (DynamicObject dyn : bomtypes) {
                                        bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                                }
                        }
                }
                DynamicObject auxproprtty = (DynamicObject) this.getModel()
                                .getValue("auxproperty");
                String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
                String orderByStr = "";
                // The header org must already be set, because its "id" is read directly. An empty
                // orderByStr adds no sort order.
                DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org.getLong("id"),
                                manuversion,
                                bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);

                if (bom != null) {
                        this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
                } else {
                        // "isIgnoreChangeListener" is "true" only while bomid is cleared, so code
                        // that reads the flag can tell this reset apart from a user edit. It is
                        // put back to "false" right after.
                        this.getPageCache().put("isIgnoreChangeListener", "true");
                        this.getModel().setValue("bomid", null, rowIndex);
                        this.getPageCache().put("isIgnoreChangeListener", "false");
                }
        }

        /**
         * 批量查询主产品BOM中联副产品的生产信息及物料信息
         *
         * @return 以"materialMap"、"mftMap"为键的查询结果
         */
        private Map<String, Map> initBatchQueryMap(DynamicObjectCollection orderEntryEntitys) {
                // Only "C" rows whose BOM is flagged as co-product are scanned. The sets drop
                // duplicate ids, so each material is queried once.
                Map<String, Map> returnMap = new HashMap<>(16);
                Set<Object> mftIDSet = new HashSet<>(16);
                Set<Object> mIDSet = new HashSet<>(16);
                for (DynamicObject orderEntry : orderEntryEntitys) {
                        String productType = orderEntry.getString("producttype");
                        if (!StringUtils.equals("C", productType)) {
                                continue;
                        }
                        DynamicObject bom = orderEntry.getDynamicObject("bomid");
                        if (bom != null && bom.getBoolean("iscoproduct")) {
                                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                                for (DynamicObject coproduct : bomentry) {
                                        DynamicObject dymftmaterial = (DynamicObject) coproduct
                                                        .get("copentrymaterial");
                                        mftIDSet.add(dymftmaterial.getPkValue());
                                }
                        }
                }
                // The lookup runs in two stages. Co-product production-info ids are resolved
                // first, then their "masterid" materials. When no production info comes back,
                // mIDSet stays empty and "mftMap" may hold null in the result.
                Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
                if (null != mftMap) {

                        for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                                DynamicObject mftMaterialInfo = entry.getValue();
                                DynamicObject material = (DynamicObject) mftMaterialInfo.get("masterid");
                                mIDSet.add(material.getPkValue());

                        }
                }
                Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
                returnMap.put("materialMap", materialMap);
                returnMap.put("mftMap", mftMap);

                return returnMap;
        }
}
