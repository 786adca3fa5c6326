package kd.bd.mpdm.formplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.Date;
import kd.bd.mpdm.common.mftorder.helper.OrgHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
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
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * Form plugin that keeps the hidden operation entry in step with its editable mirror fields.
 * Fields ending in 4 map to a row through row4, fields ending in 1 through row1, and fields ending
 * in 6 through row3; -1 means no bound row.
 */
public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, RowClickEventListener {

  /**
   * Copies the plan times of operations back onto each process row. When several operations share
   * a process, the last matching one in entry order wins; a process with no matching operation
   * keeps its old times.
   */
  private void oprplanfinishtimeChange() {
    DynamicObjectCollection proentryentitys = this.getModel().getEntryEntity("proentryentity");
    DynamicObjectCollection oprentryentitys = this.getModel().getEntryEntity("oprentryentity");

    for (int i = 0; i < proentryentitys.size(); ++i) {
      DynamicObject proentryentity = (DynamicObject)proentryentitys.get(i);
      Date beginDate = null;
      Date endDate = null;

      for (DynamicObject oprentryentity : oprentryentitys) {
        String oprparent = oprentryentity.getString("oprparent");
        if (org.apache.commons.lang3.StringUtils.equals(oprparent, proentryentity.getString("processseq"))) {
          Date oprPlanBeginTime = oprentryentity.getDate("oprplanbegintime");
          beginDate = oprPlanBeginTime;
          Date oprPlanFinishTime = oprentryentity.getDate("oprplanfinishtime");
          endDate = oprPlanFinishTime;
        }
      }

      if (beginDate != null) {
        this.getModel().setValue("processplanbegintime", beginDate, i);
      }

      if (endDate != null) {
        this.getModel().setValue("processplanendtime", endDate, i);
      }
    }

  }

  private void oprworkshop4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      // row4 on the mirror row holds the index of the operation row it edits; -1 stops the whole
      // batch, not just this change.
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      // Written inside beginInit/endInit so the copy does not fire change events that would echo
      // back into the mirror fields.
      this.getModel().beginInit();
      this.getModel().setValue("oprworkshop", changedata.getNewValue(), row);
      this.getModel().endInit();
    }

  }

  private void oprdescription4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprdescription", changedata.getNewValue(), row);
      this.getModel().endInit();
      this.getView().updateView("oprdescription", row);
    }

  }

  private void oproperation4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      // Name and collaborative flag are copied to both the operation row and its mirror row so the
      // two stay equal; a cleared operation leaves them untouched.
      this.getModel().beginInit();
      this.getModel().setValue("oproperation", changedata.getNewValue(), row);
      if (changedata.getNewValue() != null) {
        DynamicObject obj = (DynamicObject)changedata.getNewValue();
        String name = obj.getString("name");
        boolean collaborative = obj.getBoolean("collaborative");
        this.getModel().setValue("oprdescription", name, row);
        this.getModel().setValue("oprdescription4", name, changedata.getRowIndex());
        this.getModel().setValue("collaborative", collaborative, row);
        this.getModel().setValue("collaborative4", collaborative, changedata.getRowIndex());
      }

      this.getModel().endInit();
      this.getView().updateView("oprdescription4", changedata.getRowIndex());
      this.getView().updateView("collaborative4", changedata.getRowIndex());
      this.getView().updateView("oprdescription", row);
      this.getView().updateView("oproperation", row);
    }

  }

  private void oprctrlstrategy4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprctrlstrategy", changedata.getNewValue(), row);
      if (changedata.getNewValue() != null) {
        DynamicObject obj = (DynamicObject)changedata.getNewValue();
        String promode = obj.getString("promode");
        this.getModel().setValue("inspectiontype", obj.get("checkmethod"), row);
        this.getModel().setValue("inspectiontype4", obj.get("checkmethod"), changedata.getRowIndex());
        // endInit is called before machiningtype is set so that this one change raises its own
        // events; the fields set before it stay silent.
        this.getModel().setValue("machiningtype4", promode, changedata.getRowIndex());
        this.getModel().endInit();
        this.getModel().setValue("machiningtype", promode, row);
        // For production mode 1002, the purchase org is derived from the row's operation org; with
        // no operation org it is left as is.
        if ("1002".equals(promode) && this.getModel().getValue("oprorg", row) != null) {
          long id = OrgHelper.getPurchaseOrg(((DynamicObject)this.getModel().getValue("oprorg", row)).getLong("id"));
          this.getModel().setValue("purchaseorg", id, row);
        }
      } else {
        this.getModel().setValue("machiningtype4", null, changedata.getRowIndex());
        this.getModel().setValue("inspectiontype", null, row);
        this.getModel().setValue("inspectiontype4", null, changedata.getRowIndex());
        this.getModel().endInit();
        this.getModel().setValue("machiningtype", null, row);
      }

      this.getView().updateView("oprctrlstrategy", row);
      this.getView().updateView("inspectiontype4", changedata.getRowIndex());
      this.getView().updateView("machiningtype4", changedata.getRowIndex());
    }

  }

  private void oprstatus4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprstatus", changedata.getNewValue(), row);
    }

  }

  private void oprstandardqty4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprstandardqty", changedata.getNewValue(), row);
      this.getModel().setValue("oprqty", changedata.getNewValue(), row);
      this.getModel().setValue("oprqty4", changedata.getNewValue(), changedata.getRowIndex());
    }

  }

  private void oprunit4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprunit", changedata.getNewValue(), row);
    }

  }

  private void oprsourcetype4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprsourcetype", changedata.getNewValue(), row);
    }

  }

  private void oprsourceentryid4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprsourceentryid", changedata.getNewValue(), row);
    }

  }

  private void oprinvalid4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprinvalid", changedata.getNewValue(), row);
    }

  }

  private void machiningtype4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      // The purchase org is derived before machiningtype is written, and it is set outside init so
      // its own change handling runs.
      if ("1002".equals(changedata.getNewValue()) && this.getModel().getValue("oprorg", row) != null) {
        long id = OrgHelper.getPurchaseOrg(((DynamicObject)this.getModel().getValue("oprorg", row)).getLong("id"));
        this.getModel().setValue("purchaseorg", id, row);
      }

      this.getModel().beginInit();
      this.getModel().setValue("machiningtype", changedata.getNewValue(), row);
      this.getModel().endInit();
    }

  }

  private void oprchangetype4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprchangetype", changedata.getNewValue(), row);
      this.getModel().endInit();
    }

  }

  private void oprplanbegintime4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprplanbegintime", changedata.getNewValue(), row);
    }

  }

  private void oprplanfinishtime4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprplanfinishtime", changedata.getNewValue(), row);
    }

  }

  private void upperratio1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        // Ratio is a percentage: upper qty = oprqty * (1 + ratio / 100). Example: oprqty 200 and
        // ratio 5 give 210. A null ratio or null oprqty throws.
        BigDecimal divide = ((BigDecimal)changedata.getNewValue()).divide(new BigDecimal("100"));
        BigDecimal value = (BigDecimal)this.getModel().getValue("oprqty", row);
        this.getModel().setValue("upperqty1", divide.add(BigDecimal.ONE).multiply(value));
        this.getModel().beginInit();
        this.getModel().setValue("upperratio", changedata.getNewValue(), row);
        this.getModel().setValue("upperqty", divide.add(BigDecimal.ONE).multiply(value), row);
        this.getModel().endInit();
      }
    }

  }

  private void floorratio1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        // Floor qty = oprqty * (1 - ratio / 100). Example: oprqty 200 and ratio 5 give 190.
        BigDecimal divide = ((BigDecimal)changedata.getNewValue()).divide(new BigDecimal("100"));
        BigDecimal value = (BigDecimal)this.getModel().getValue("oprqty", row);
        this.getModel().setValue("floorqty1", BigDecimal.ONE.subtract(divide).multiply(value));
        this.getModel().beginInit();
        this.getModel().setValue("floorratio", changedata.getNewValue(), row);
        this.getModel().setValue("floorqty", BigDecimal.ONE.subtract(divide).multiply(value), row);
        this.getModel().endInit();
      }
    }

  }

  private void headunit1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        this.getModel().setValue("headunit", changedata.getNewValue(), row);
      }
    }

  }

  private void operationunit1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        this.getModel().setValue("oprunit", changedata.getNewValue(), row);
        // The mirror unit is located through row5 rather than row1, so both indices must point at
        // the same operation.
        this.getModel().setValue("oprunit4", changedata.getNewValue(), ((Integer)this.getModel().getValue("row5")).intValue());
      }
    }

  }

  private void basebatchqty1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        this.getModel().setValue("basebatchqty", changedata.getNewValue(), row);
      }
    }

  }

  private void actactivityChange(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      // Uses the current row of the activity sub-entry; the standard formulas are cleared on every
      // change because they depend on the chosen activity.
      int row = this.getModel().getEntryCurrentRowIndex("actsubentryentity");
      DynamicObject obj = (DynamicObject)changedata.getNewValue();
      this.getModel().beginInit();
      this.getModel().setValue("actstandardformula", null, row);
      this.getModel().setValue("actstandardformula1", null, row);
      if (changedata.getNewValue() != null) {
        this.getModel().setValue("processstage", obj.get("processstage"), row);
        this.getModel().setValue("actunit", obj.get("unit"), row);
      } else {
        this.getModel().setValue("processstage", null, row);
        this.getModel().setValue("actunit", null, row);
      }

      this.getModel().endInit();
      this.getView().updateView("actsubentryentity");
    }

  }

  private void purchaseorg6Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      // The org is written only when it actually differs, and each real change clears supplier and
      // purchaser, since those belong to the previous org.
      if (this.getModel().getValue("purchaseorg", row) == null || row != -1 && !this.getModel().getValue("purchaseorg", row).equals(changedata.getNewValue())) {
        this.getModel().setValue("purchaseorg", changedata.getNewValue(), row);
        this.getModel().setValue("supplier6", null);
        this.getModel().setValue("purchaser6", null);
        this.getModel().beginInit();
        this.getModel().setValue("supplier", null, row);
        this.getModel().endInit();
      }
    }

  }

  /**
   * Fires after purchaseorg itself changed, so it only clears the dependent supplier and purchaser
   * fields.
   */
  private void purchaseorgChange(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      this.getModel().setValue("supplier6", null);
      this.getModel().setValue("purchaser6", null);
      this.getModel().beginInit();
      this.getModel().setValue("supplier", null, row);
      this.getModel().endInit();
    }

  }

  private void purchaser6Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      // Purchaser and its group are copied together; the group comes from the purchaser's
      // operatorgrpid.
      if (this.getModel().getValue("purchaser", row) == null || row != -1 && !this.getModel().getValue("purchaser", row).equals(changedata.getNewValue())) {
        if (changedata.getNewValue() != null) {
          this.getModel().setValue("purchasegroup6", ((DynamicObject)changedata.getNewValue()).get("operatorgrpid"));
          this.getModel().beginInit();
          this.getModel().setValue("purchaser", changedata.getNewValue(), row);
          this.getModel().setValue("purchasegroup", ((DynamicObject)changedata.getNewValue()).get("operatorgrpid"), row);
        } else {
          this.getModel().setValue("purchasegroup6", null);
          this.getModel().setValue("purchaser6", null, row);
          this.getModel().beginInit();
          this.getModel().setValue("purchaser", null, row);
          this.getModel().setValue("purchasegroup", null, row);
        }

        this.getModel().endInit();
      }
    }

  }

  private void supplier6Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      // Supplier is written in init mode only when it differs, so no change events loop back.
      if (this.getModel().getValue("supplier", row) == null || row != -1 && !this.getModel().getValue("supplier", row).equals(changedata.getNewValue())) {
        this.getModel().beginInit();
        this.getModel().setValue("supplier", changedata.getNewValue(), row);
        this.getModel().endInit();
      }
    }

  }

  private void operationQty1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row != -1) {
        this.getModel().setValue("operationqty", changedata.getNewValue(), row);
      }

      // Both head figures are converted from the base unit into this row's head unit before use,
      // so the ratio below compares quantities in one unit.
      BigDecimal newHeadQty = this.getMaterielUnitRateConvertQty((BigDecimal)this.getModel().getValue("baseqty"), row);
      BigDecimal oldHeadQty = (BigDecimal)this.getModel().getValue("headqty", row);
      BigDecimal oldEntryQty = (BigDecimal)changedata.getNewValue();
      BigDecimal newEntryQty = BigDecimal.ZERO;
      BigDecimal totalQty = (BigDecimal)this.getModel().getValue("oprtotalsplitqty", row);
      BigDecimal splithaedqty = this.getMaterielUnitRateConvertQty((BigDecimal)this.getModel().getValue("oprtotalsplitbaseqty", row), row);
      // The entry quantity is rescaled only when the new head qty, the stored head qty and the
      // entered qty are all non-zero and the row has an operation unit; otherwise nothing is
      // written back. Example: base converts to 200, stored head 100, entered 30 gives 200 * 30 /
      // 100 = 60, rounded to the unit's precision.
      if (BigDecimal.ZERO.compareTo(newHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldEntryQty) != 0 && this.getModel().getValue("oprunit", row) != null) {
        DynamicObject unitObj = (DynamicObject)this.getModel().getValue("oprunit", row);
        int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
        newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
        // The split total is recomputed only when it is already positive; a zero or negative split
        // total is written back unchanged.
        if (BigDecimal.ZERO.compareTo(totalQty) < 0) {
          totalQty = splithaedqty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
        }

        this.getModel().setValue("oprstandardqty", newEntryQty, row);
        this.getModel().setValue("oprqty", newEntryQty, row);
        this.getModel().setValue("oprqty5", newEntryQty, row);
        this.getModel().setValue("oprtotalsplitqty", totalQty, row);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("oprentryentity1");
        // Refreshes the detail panel from the first selected row of the operation grid, if any row
        // is selected.
        if (entryGrid.getSelectRows().length > 0) {
          this.showDataTwo(entryGrid.getSelectRows()[0]);
        }
      }
    }

  }


  /**
   * Converts qty from the head's base unit into the row's head unit for the header material. A
   * missing unit or material is passed as null id; the StringBuilder receives any conversion
   * message and is discarded.
   */
  private BigDecimal getMaterielUnitRateConvertQty(BigDecimal qty, int row) {
    DynamicObject material = (DynamicObject)this.getModel().getValue("material");
    DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit");
    DynamicObject headUnit = (DynamicObject)this.getModel().getValue("headunit", row);
    return UnitConvertHelper.calculateNewQty(qty, headUnit == null ? null : Long.valueOf(headUnit.getLong("id")), baseUnit == null ? null : Long.valueOf(baseUnit.getLong("id")), material == null ? null : Long.valueOf(material.getLong("id")), new StringBuilder());
  }

  protected String getOrderBillType() {
    // MRO tech forms map to the MRO order bill; every other entity maps to the production order
    // bill.
    return "sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName()) ? "pom_mroorder" : "pom_mftorder";
  }

  protected String getOrderBillName() {
    return "sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName()) ? ResManager.loadKDString("检修工单", "TechnicsTplEditPlugin_74", "bd-mpdm-formplugin", new Object[0]) : ResManager.loadKDString("生产工单", "TechnicsTplEditPlugin_72", "bd-mpdm-formplugin", new Object[0]);
  }

  /**
   * Same entity test as the order type: MRO tech forms use the MRO stock bill.
   */
  protected String getStockBillType() {
    return "sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName()) ? "pom_mrostock" : "pom_mftstock";
  }
}
