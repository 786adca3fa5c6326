/*
 * Edits a stock-change bill whose tree entry "stockentry" holds rows copied from a source bill,
 * whose form id comes from StockChangeUtils.getEntityName(3, 1, ...). Before binding, it gives new
 * rows ids and remaps their parent links; after binding, it locks header and row fields by each
 * row's entrychangetype and by the row's transaction type. propertyChanged shares the page-cache
 * flag "isStockChangeX" with confirmCallBack and closedCallBack; they set it to "true" around
 * their own setValue calls so the change events those calls raise are ignored. Changing the
 * transaction type asks for confirmation, then either deletes every row or restores the previous
 * value. A stock number, typed in or picked from a list, fills the row through
 * StockChangeUtils.setStockInfo.
 */
package kd.bd.mpdm.formplugin.stockchange;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockChangeTplEdit extends AbstractBillPlugIn
  implements RowClickEventListener, ClickListener, HyperLinkClickListener, BeforeF7SelectListener
{
  /**
   * Header fields that stay editable: afterBindData and showEntryDetial(int) re-enable them after
   * disabling every non-entry property.
   */
  private String[] xstockfields = { "biztime", "reason", "remarks", "billno", "org", "mftdeptorgid", "transactiontypeid", "billtype" };

  /**
   * Row fields that are disabled on every row whose entrychangetype is "B"; this runs on bind and
   * again on each row click.
   */
  private String[] entryLockfields = { "materialid", "bomreversion", "qtytype", "stockno", "iscannegative", "entryconfiguredcode" };

  /**
   * Detail fields left out of the header-level disable that showEntryDetial(int) applies to "B"
   * rows, so they keep their current state apart from the changes made by setEntryEnableByStatus.
   */
  private String[] xentryfields = { "supplymodefield", "supplierfield", "supplyorgfield", "demanddatefield", "setuplocationfield", 
    "isbulkmaterialfield", "issuemodefield", "outorgunitfield", "outwarehousefield", "warehousefield", "locationfield", 
    "iskeypartfield", "overissuecontrlfield", "childremarksfield", "issinhighlimitfield", "extraratioqtyfield", "issinlowlimitfield", 
    "lackraitioqtyfield", "oprnofield", "processseqfield" };

  /**
   * Page-cache key of the flag that propertyChanged reads; while it holds "true", property changes
   * are ignored.
   */
  private static final String ISSTOCKCHANGEX = "isStockChangeX";
  private static final String FALSE = "false";
  private static final String OLDXSTOCKOBJ = "oldXStockObj";

  /**
   * Wires row-click and hyperlink events on the entry grid, clicks on stockno and
   * transactiontypeid, the F7 filter on the transaction type and toolbar clicks on "tbmain".
   */
  public void registerListener(EventObject e)
  {
    super.registerListener(e);
    EntryGrid entryGrid = (EntryGrid)getView().getControl("stockentry");
    entryGrid.addRowClickListener(this);
    entryGrid.addHyperClickListener(this);

    addClickListeners(new String[] { "stockno" });
    addClickListeners(new String[] { "transactiontypeid" });
    BasedataEdit tranEdit = (BasedataEdit)getView().getControl("transactiontypeid");
    tranEdit.addBeforeF7SelectListener(this);

    addItemClickListeners(new String[] { "tbmain" });
  }

  /**
   * Re-locks the lock fields on all "B" rows before refreshing the detail state, because the row
   * lock is set per row index and must hold on every click.
   */
  public void entryRowClick(RowClickEvent evt) {
    EntryGrid entryGrid = (EntryGrid)evt.getSource();

    int billEntryCount = getModel().getEntryRowCount("stockentry");
    for (int i = 0; i < billEntryCount; i++) {
      if ("B".equals(getModel().getValue("entrychangetype", i))) {
        getView().setEnable(Boolean.valueOf(false), i, this.entryLockfields);
      }
    }
    if (StringUtils.equals("stockentry", entryGrid.getKey())) {
      showEntryDetial(getSelectEntryRowIndex());
    }
  }

  /**
   * For a "B" row, it locks the row's key fields and disables the non-entry properties except
   * those in xentryfields, then lets the row's quantities adjust the issue fields. For a "C" row,
   * it disables all of the row's entry properties and all non-entry properties. Any other value
   * changes nothing until the last step, which re-enables xstockfields in all cases.
   */
  private void showEntryDetial(int i) {
    IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
    String[] entryPropertyNames = MetaDataHelper.getAllPropertyName4Entry(dt, "stockentry");
    String[] noEntryPropertyNames = MetaDataHelper.getAllPropertyNameNoEntry(dt);
    // Set difference: for example, non-entry fields {billno, supplierfield, seqfield} minus
    // xentryfields gives {billno, seqfield}. billno is then re-enabled at the end, because it is
    // in xstockfields.
    String[] differentFields = getDifferentFromString(noEntryPropertyNames, this.xentryfields);
    if ("B".equals(getModel().getValue("entrychangetype", i))) {
      getView().setEnable(Boolean.valueOf(false), i, this.entryLockfields);
      getView().setEnable(Boolean.valueOf(false), differentFields);
      setEntryEnableByStatus(i);
    }
    else if ("C".equals(getModel().getValue("entrychangetype", i))) {
      getView().setEnable(Boolean.valueOf(false), i, entryPropertyNames);
      getView().setEnable(Boolean.valueOf(false), noEntryPropertyNames);
    }
    getView().setEnable(Boolean.valueOf(true), this.xstockfields);
  }

  /**
   * Returns the first selected row of the grid, or -1 when nothing is selected.
   */
  public int getSelectEntryRowIndex() {
    int currentEntryIndex = -1;
    EntryGrid entryGrid = (EntryGrid)getView().getControl("stockentry");
    int[] selectRows = entryGrid.getSelectRows();
    if ((selectRows != null) && (selectRows.length > 0)) {
      currentEntryIndex = selectRows[0];
    }
    return currentEntryIndex;
  }

  public void beforeBindData(EventObject e)
  {
    // One id is allocated for each row from the source entity's "stockentry" sequence, and id i
    // goes to row i. The ids for rows that already have a non-zero id are left unused.
    ORM orm = ORM.create();
    DynamicObject dataEntity = getModel().getDataEntity();
    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("stockentry");
    String stockName = StockChangeUtils.getEntityName(3, 1, getModel().getDataEntityType().getName());
    long[] genLongIds = orm.genLongIds(stockName + ".stockentry", dynamicObjectCollection.size());
    for (int i = 0; i < dynamicObjectCollection.size(); i++) {
      DynamicObject dynamicObject = (DynamicObject)dynamicObjectCollection.get(i);
      Long rowid = dynamicObject.getLong("id");
      if (rowid.longValue() == 0L) {
        dynamicObject.set("id", Long.valueOf(genLongIds[i]));
      }
    }
    // Parent links (pid) are remapped once every row has its id, so a new parent row is found too.
    updatePID();
    // A missing bill type gets the default for this entity. super.beforeBindData is called only in
    // this branch.
    Object billType = getModel().getValue("billtype");
    if (null == billType) {
      getModel().setValue("billtype", 
        MPDMMftGenStocksUtils.getDefalutBillType(getModel().getDataEntityType().getName()));
      super.beforeBindData(e);
    }
  }

  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Removes empty rows before the enable states are set, so the loop below runs over real rows
    // only.
    getModel().clearNoDataRow();
    getModel().forceClearNoDataRow();
    IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
    // Disables every header-level property, then turns the xstockfields back on; the result is
    // that only those header fields stay editable.
    getView().setEnable(Boolean.valueOf(false), MetaDataHelper.getAllPropertyNameNoEntry(dt));
    getView().setEnable(Boolean.valueOf(true), this.xstockfields);
    int billEntryCount = getModel().getEntryRowCount("stockentry");
    IFormView view = getView();
    for (int i = 0; i < billEntryCount; i++) {
      if ("B".equals(getModel().getValue("entrychangetype", i))) {
        view.setEnable(Boolean.valueOf(false), i, this.entryLockfields);
        // The bill type is locked only when the first row is a "B" row; later "B" rows do not
        // affect it.
        if (i == 0) {
          getView().setEnable(Boolean.valueOf(false), new String[] { "billtype" });
        }
      }

    }

    // Applies the loss-field rules row by row; this must run after the "B" locking above.
    setEntryEnable();

    TreeEntryGrid grid = (TreeEntryGrid)getView().getControl("stockentry");

    // Expands the tree so child rows are visible when the form opens.
    grid.setCollapse(false);
  }

  /**
   * A row is remapped only when its stockentryid is non-empty and its parentid is not "0". The
   * source row's pid is then looked up with one query per such row, and getNewPID translates that
   * source id into the local row copied from that parent. stockentryid must be a non-null String,
   * and parentid must be non-null.
   */
  private void updatePID()
  {
    DynamicObject xBill = getModel().getDataEntity();
    DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("stockentry");
    for (DynamicObject xBillEntryRow : xBillEntry) {
      String srcEntryID = (String)xBillEntryRow.get("stockentryid");
      if ((!srcEntryID.isEmpty()) && 
        (!"0".equals(xBillEntryRow.get("parentid").toString())))
      {
        // Long.valueOf parses the source row id; a non-numeric id throws NumberFormatException.
        QFilter qFilter = new QFilter("stockentry.id", "=", Long.valueOf(srcEntryID));
        DynamicObjectCollection query = 
          QueryServiceHelper.query(
          StockChangeUtils.getEntityName(3, 1, getModel().getDataEntityType().getName()), 
          "stockentry.pid", 
          new QFilter[] { qFilter });
        if (!query.isEmpty()) {
          DynamicObject srcBillEntryRow = (DynamicObject)query.get(0);
          Object newPID = getNewPID(srcBillEntryRow);
          // If no local row was copied from the source parent, the row keeps its current pid.
          if (newPID != null)
            xBillEntryRow.set("pid", newPID);
        }
      }
    }
  }

  /**
   * Example: source row 500 has pid 400, and local row 9001 has stockentryid "400", so 9001 is
   * returned as the new pid. The search is a linear scan, the first match wins, and null means no
   * match.
   */
  private Object getNewPID(DynamicObject srcBillEntryRow)
  {
    DynamicObject xBill = getModel().getDataEntity();
    DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("stockentry");
    for (DynamicObject xBillEntryRow : xBillEntry) {
      String srcEntryID = (String)xBillEntryRow.get("stockentryid");
      if (!srcEntryID.isEmpty()) {
        Long srcLongEntryID = Long.valueOf(Long.parseLong(srcEntryID));
        // The key "stockentry.pid" matches the field selected in the query in updatePID.
        Long srcPID = (Long)srcBillEntryRow.get("stockentry.pid");
        if (srcLongEntryID.equals(srcPID))
          return xBillEntryRow.getPkValue();
      }
    }
    return null;
  }

  /**
   * compareTo is used instead of equals, so a stored 0.00 also counts as zero. All four quantities
   * must be non-null for the row.
   */
  private void setEntryEnableByStatus(int i) {
    BigDecimal actissueqty = (BigDecimal)getModel().getValue("actissueqty", i);
    BigDecimal rejectedqty = (BigDecimal)getModel().getValue("rejectedqty", i);
    BigDecimal feedingqty = (BigDecimal)getModel().getValue("feedingqty", i);
    BigDecimal allotqty = (BigDecimal)getModel().getValue("allotqty", i);
    // If any of the four quantities is non-zero, the bulk-material, issue-mode, issuing org unit
    // and issuing warehouse fields are locked. Otherwise only the bulk-material field is
    // re-enabled, and only on a row that is not jump-level.
    Boolean hasQty = Boolean.valueOf((actissueqty.compareTo(BigDecimal.ZERO) != 0) || (rejectedqty.compareTo(BigDecimal.ZERO) != 0) || 
      (feedingqty.compareTo(BigDecimal.ZERO) != 0) || (allotqty.compareTo(BigDecimal.ZERO) != 0));

    if (hasQty.booleanValue()) {
      getView().setEnable(Boolean.valueOf(false), new String[] { "isbulkmaterialfield" });
      getView().setEnable(Boolean.valueOf(false), new String[] { "issuemodefield" });
      getView().setEnable(Boolean.valueOf(false), new String[] { "outorgunitfield" });
      getView().setEnable(Boolean.valueOf(false), new String[] { "outwarehousefield" });
    } else if (!isJumpLevel(i)) {
      getView().setEnable(Boolean.valueOf(true), new String[] { "isbulkmaterialfield" });
    }
  }

  private String[] getDifferentFromString(String[] first, String[] second)
  {
    // Hashing removes duplicates and loses order: first {a, b, c} minus second {b} gives a and c
    // in no fixed order.
    HashSet<String> set1 = new HashSet<String>(Arrays.asList(first));
    HashSet<String> set2 = new HashSet<String>(Arrays.asList(second));
    set1.removeAll(set2);
    return (String[])set1.toArray(new String[0]);
  }

  private void setEntryEnable()
  {
    DynamicObjectCollection stockentry = getModel().getEntryEntity("stockentry");
    for (int i = 0; i < stockentry.size(); i++) {
      DynamicObject stockentrydym = (DynamicObject)stockentry.get(i);
      setEntryEnable(stockentrydym, i);
    }
  }

  /**
   * The three loss fields are editable only when the row's transaction type considers loss, and
   * never on jump-level rows; rows without producttransid are left untouched.
   */
  private void setEntryEnable(DynamicObject stockentrydym, int i)
  {
    DynamicObject trandym = stockentrydym.getDynamicObject("producttransid");
    if (trandym != null) {
      if (trandym.getBoolean("isconsiderloss")) {
        getView().setEnable(Boolean.valueOf(true), i, new String[] { "wastagerateformula" });
        getView().setEnable(Boolean.valueOf(true), i, new String[] { "scraprate" });
        getView().setEnable(Boolean.valueOf(true), i, new String[] { "fixscrap" });
      } else {
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "fixscrap" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "scraprate" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "wastagerateformula" });
      }
      // Runs after the loss branch, so for jump-level rows it overrides the enable applied just
      // above.
      if (isJumpLevel(i)) {
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "fixscrap" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "scraprate" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "wastagerateformula" });
      }
    }
  }

  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    EntryGrid entryGrid = (EntryGrid)getView().getControl("stockentry");
    int[] selectRows = entryGrid.getSelectRows();
    FormOperate op = (FormOperate)e.getSource();

    // Both "draw" and "newentry" are cancelled when the organization or the transaction type is
    // empty. The tip is built from fragments: with no organization but a transaction type set, it
    // is the organization-empty text followed by the not-allowed text.
    if (StringUtils.equals("draw", op.getOperateKey())) {
      Object org = getModel().getValue("org");
      Object tran = getModel().getValue("transactiontypeid");
      StringBuilder err = new StringBuilder();
      if (org == null) {
        err.append(ResManager.loadKDString("生产组织为空，", "StockChangeTplEdit_0", "bd-mpdm-formplugin", new Object[0]));
      }
      if (tran == null) {
        err.append(ResManager.loadKDString("事务类型为空，", "StockChangeTplEdit_1", "bd-mpdm-formplugin", new Object[0]));
      }
      if (err.length() > 0) {
        err.append(ResManager.loadKDString("不允许选单。", "StockChangeTplEdit_2", "bd-mpdm-formplugin", new Object[0]));
        getView().showTipNotification(err.toString());
        e.setCancel(true);
      }
    } else if (StringUtils.equals("newentry", op.getOperateKey())) {
      Object org = getModel().getValue("org");
      Object tran = getModel().getValue("transactiontypeid");
      StringBuilder err = new StringBuilder();
      if (org == null) {
        err.append(ResManager.loadKDString("生产组织为空，", "StockChangeTplEdit_0", "bd-mpdm-formplugin", new Object[0]));
      }
      if (tran == null) {
        err.append(ResManager.loadKDString("事务类型为空，", "StockChangeTplEdit_1", "bd-mpdm-formplugin", new Object[0]));
      }
      if (err.length() > 0) {
        err.append(ResManager.loadKDString("不允许增行。", "StockChangeTplEdit_3", "bd-mpdm-formplugin", new Object[0]));
        getView().showTipNotification(err.toString());
        e.setCancel(true);
      }
    }
    else if (StringUtils.equals("copyentryrow", op.getOperateKey())) {
      // Copying is cancelled when more than one row is selected; afterDoOperation relies on this
      // limit to find the copied row.
      if (selectRows.length > 1) {
        getView().showTipNotification(ResManager.loadKDString("不支持批量复制。", "StockChangeTplEdit_4", "bd-mpdm-formplugin", new Object[0]));
        e.setCancel(true);
      }
    } else if (StringUtils.equals("save", op.getOperateKey())) {
      OperateOption option = op.getOption();
      // Puts the variable mtSave="1" on the save operation's options, where the save operation can
      // read it.
      option.setVariableValue("mtSave", "1");
    }
  }

  public void afterDoOperation(AfterDoOperationEventArgs e)
  {
    EntryGrid entryGrid = (EntryGrid)getView().getControl("stockentry");
    int[] selectRows = entryGrid.getSelectRows();
    FormOperate op = (FormOperate)e.getSource();
    if (StringUtils.equals("copyentryrow", op.getOperateKey())) {
      if (selectRows.length > 1) {
        getView().showTipNotification(ResManager.loadKDString("不支持批量复制。", "StockChangeTplEdit_4", "bd-mpdm-formplugin", new Object[0]));
      } else if (selectRows.length == 1) {
        // The copied row is taken to be the last row. For example, with 4 rows after the copy, row
        // 3 gets change type "A".
        int addRow = getModel().getEntryRowCount("stockentry");
        getModel().setValue("entrychangetype", "A", addRow - 1);
      }
    }
    else if (StringUtils.equals("audit", op.getOperateKey())) {
      // After audit, the view is refreshed and reloaded so it shows the audited state.
      getView().updateView();
      getView().invokeOperation("refresh");
    }
  }

  public void hyperLinkClick(HyperLinkClickEvent event) {
    // Opens the source bill referenced by the clicked row's stockid in a new main tab, in view
    // mode; nothing happens when stockid is empty.
    if (StringUtils.equals("stockno", event.getFieldName())) {
      Object stockid = getModel().getValue("stockid", event.getRowIndex());
      if (stockid != null) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(StockChangeUtils.getEntityName(3, 1, getModel().getDataEntityType().getName()));
        showParameter.setPkId(stockid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
      }
    }
  }

  public void propertyChanged(PropertyChangedArgs e)
  {
    String key = e.getProperty().getName();
    // The flag is set before any work, so setValue calls inside this handler and in setStockInfo
    // raise events that return here at once. It is reset to "false" at the end.
    if ("true".equals(getPageCache().get("isStockChangeX"))) {
      return;
    }
    getPageCache().put("isStockChangeX", "true");

    // Only the first change-set entry is used; its row index is the row whose stockno changed.
    int changeIndex = e.getChangeSet()[0].getRowIndex();
    int currentSelectIndex = getSelectEntryRowIndex();
    if ("transactiontypeid".equals(key)) {
      DynamicObject newObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
      DynamicObject oldObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
      String oldtran = "";
      // Clearing the transaction type is undone: the old value is written back while the flag is
      // set, so this handler does not run again.
      if (newObj == null) {
        getPageCache().put("isStockChangeX", "true");
        getModel().setValue("transactiontypeid", oldObj);
        getView().showTipNotification(ResManager.loadKDString("事务类型不允许清空。", 
          "StockChangeTplEdit_5", "bd-mpdm-formplugin", 
          new Object[0]));
        getPageCache().put("isStockChangeX", "false");
        return;
      }
      String newtran = newObj.getPkValue().toString();
      if (oldObj != null) {
        oldtran = oldObj.getPkValue().toString();
      }
      // The new and old primary keys are cached as strings for confirmCallBack. When the old value
      // is null, oldXStockObj is cached as "".
      getPageCache().put("newXStockObj", newtran);
      getPageCache().put("oldXStockObj", oldtran);
      DynamicObjectCollection entryEntity = getModel().getEntryEntity("stockentry");
      // Confirmation is asked only when a previous type existed, rows exist and the key changed.
      // For example, changing from 100 to 200 with 3 rows prompts; the first choice on a new bill
      // does not.
      if ((oldObj != null) && (entryEntity != null) && (!entryEntity.isEmpty()) && 
        (!newtran.equals(getPageCache().get("oldXStockObj")))) {
        ConfirmCallBackListener confirmCallBacks = 
          new ConfirmCallBackListener("tranChange", this);
        String confirmTip = 
          ResManager.loadKDString("事务类型切换，将清除组件明细信息，是否确认切换？", 
          "StockChangeTplEdit_6", "bd-mpdm-formplugin", 
          new Object[0]);
        getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, 
          ConfirmTypes.Default, confirmCallBacks);
      }
    } else if ("stockno".equals(key)) {
      String stockno = (String)getModel().getValue("stockno", changeIndex);
      if (!StringUtils.isBlank(stockno)) {
        QFilter filter = new QFilter("billno", "=", stockno);
        // The bill number filter is added to the filters from StockChangeUtils.getStockFilter.
        // When nothing matches, or the number is blank, setStockInfo receives null.
        List<QFilter> filters = StockChangeUtils.getStockFilter(getModel());
        filters.add(filter);
        QFilter[] filterArray = new QFilter[filters.size()];
        String entityName = StockChangeUtils.getEntityName(3, 1, getModel().getDataEntityType().getName());
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(entityName, "", filters.toArray(filterArray));
        if (stock == null) {
          StockChangeUtils.setStockInfo(null, changeIndex, currentSelectIndex, getModel(), getView());
        } else {
          // The matched bill is loaded again by its primary key, and that object is what
          // setStockInfo receives.
          DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(stock.getPkValue(), entityName);
          StockChangeUtils.setStockInfo(stockdym, changeIndex, currentSelectIndex, getModel(), getView());
        }
      } else {
        StockChangeUtils.setStockInfo(null, changeIndex, currentSelectIndex, getModel(), getView());
      }
    }
    getPageCache().put("isStockChangeX", "false");
  }

  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
  {
    super.confirmCallBack(messageBoxClosedEvent);
    if (StringUtils.equals("tranChange", 
      messageBoxClosedEvent.getCallBackId())) {
      if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
        // The row count is read once and row 0 is deleted that many times, because each deletion
        // shifts the remaining rows up.
        int entryNum = getModel().getEntryRowCount("stockentry");
        for (int i = 0; i < entryNum; i++) {
          getModel().deleteEntryRow("stockentry", 0);
        }
        // Resets the detail panel, since the rows it described are gone.
        showEntryDetial();

        getModel().setValue("transactiontypeid", getPageCache().get("newXStockObj"));
      }
      else {
        // Restoring the old key while the flag is set keeps propertyChanged from asking again. The
        // key is non-empty here, because the prompt appears only when an old value existed.
        getPageCache().put("isStockChangeX", "true");
        getModel().setValue("transactiontypeid", getPageCache().get("oldXStockObj"));
        getPageCache().put("isStockChangeX", "false");
      }
    }
  }

  /**
   * Enables or disables all of the detail-panel controls together.
   */
  private void setControlState(boolean flag) {
    getView().setEnable(Boolean.valueOf(flag), new String[] { "bomversionfield", "auxpropertyfield", "supplymodefield", "supplierfield", "supplyorgfield", "warehousefield", 
      "locationfield", "outorgunitfield", "outwarehousefield", "issuemodefield", "backflushfield", "backflushtimefield", 
      "iskeypartfield", "overissuecontrlfield", "issinhighlimitfield", "extraratioqtyfield", "issinlowlimitfield", 
      "lackraitioqtyfield", "leadtimefield", "demanddatefield", "workprocedurefield", "setuplocationfield", 
      "childremarksfield", "rejectedqtyfield", "feedingqtyfield", "scrapqtyfield", "wipqtyfield", "oprnofield", "processseqfield", 
      "oprworkcenterfield", "outsupplyfield", "machiningtypefield", "cansendqtyfield" });
  }

  /**
   * Resets the detail panel: quantity fields become zero, iskeypartfield becomes false and the
   * rest become null. It then disables these controls; confirmCallBack calls it after all rows are
   * deleted.
   */
  protected void showEntryDetial()
  {
    IDataModel model = getModel();
    model.setValue("seqfield", null);
    model.setValue("materielfield", null);
    model.setValue("materialunitidfield", null);
    model.setValue("bomversionfield", null);
    model.setValue("auxpropertyfield", null);
    model.setValue("supplymodefield", null);
    model.setValue("supplierfield", null);
    model.setValue("supplyorgfield", null);
    model.setValue("warehousefield", null);
    model.setValue("locationfield", null);
    model.setValue("outorgunitfield", null);
    model.setValue("outwarehousefield", null);
    model.setValue("issuemodefield", null);
    model.setValue("backflushfield", null);
    model.setValue("backflushtimefield", null);
    model.setValue("iskeypartfield", Boolean.valueOf(false));
    model.setValue("overissuecontrlfield", null);
    model.setValue("issinhighlimitfield", null);
    model.setValue("extraratioqtyfield", null);
    model.setValue("issinlowlimitfield", null);
    model.setValue("lackraitioqtyfield", null);
    model.setValue("leadtimefield", null);
    model.setValue("demanddatefield", null);
    model.setValue("setuplocationfield", null);
    model.setValue("childremarksfield", null);

    model.setValue("seqfield_qty", null);
    model.setValue("materielfield_qty", null);
    model.setValue("materialunitidfield_qty", null);
    model.setValue("standqtyfield_qty", null);
    model.setValue("demandqtyfield", null);
    model.setValue("actissueqtyfield", null);
    model.setValue("rejectedqtyfield", BigDecimal.ZERO);
    model.setValue("feedingqtyfield", BigDecimal.ZERO);
    model.setValue("scrapqtyfield", BigDecimal.ZERO);
    model.setValue("wipqtyfield", BigDecimal.ZERO);
    model.setValue("cansendqtyfield", BigDecimal.ZERO);

    setControlState(false);
  }

  public void beforeF7Select(BeforeF7SelectEvent e) {
    String fieldKey = e.getProperty().getName();
    if (StringUtils.equals("transactiontypeid", fieldKey)) {
      ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
      // Limits the transaction-type picker to records whose isstockchange is "1".
      QFilter qfilter = new QFilter("isstockchange", "=", "1");
      listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }
  }

  public void click(EventObject evt) {
    Control sourceField = (Control)evt.getSource();

    // Only the stockno control opens a list.
    if (StringUtils.equals(sourceField.getKey(), "stockno"))
      showBillList(sourceField.getKey());
  }

  private void showBillList(String sourcekey)
  {
    String entityNumber = null;
    // Only stockno maps to an entity; any other key leaves entityNumber null, and no form opens.
    if (StringUtils.equalsIgnoreCase(sourcekey, "stockno"))
      entityNumber = StockChangeUtils.getEntityName(3, 1, getModel().getDataEntityType().getName());
    if (!StringUtils.isEmpty(entityNumber)) {
      List<QFilter> filters = StockChangeUtils.getStockFilter(getModel());

      ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);

      showParameter.getListFilterParameter().setQFilters(filters);
      // The source key is used as the close-callback action id, so closedCallBack can tell which
      // picker returned.
      CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
      showParameter.setCloseCallBack(closeCallBack);
      getView().showForm(showParameter);
    }
  }

  public void closedCallBack(ClosedCallBackEvent e) {
    String actionKey = e.getActionId();
    int currentRowIndex = getSelectEntryRowIndex();
    // Nothing happens when the list closes without a selection. Only the first selected row is
    // used.
    if (e.getReturnData() != null) {
      ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
      Object pk = rows.get(0).getPrimaryKeyValue();
      if (StringUtils.equalsIgnoreCase("stockno", actionKey)) {
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(pk, 
          StockChangeUtils.getEntityName(3, 1, getModel().getDataEntityType().getName()));
        if (stock != null) {
          getPageCache().put("isStockChangeX", "true");
          // Fills the currently selected row. Both the change index and the selected index are
          // that row, and the flag suppresses the change events this raises.
          StockChangeUtils.setStockInfo(stock, currentRowIndex, currentRowIndex, getModel(), getView());
          getPageCache().put("isStockChangeX", "false");
        } else {
          StockChangeUtils.setStockInfo(null, currentRowIndex, currentRowIndex, getModel(), getView());
        }
      }
    }
  }

  public void itemClick(ItemClickEvent evt)
  {
    // Only delegates to the base handler; "tbmain" has no handling of its own here.
    super.itemClick(evt);
  }

  public boolean isJumpLevel(int rowIndex) {
    // -1 (no selected row) counts as not jump-level. Otherwise the model's isjumplevel value for
    // that row is unboxed.
    if (rowIndex == -1) {
      return false;
    }
    return ((Boolean)getModel().getValue("isjumplevel", rowIndex)).booleanValue();
  }

  public boolean isJumpLevel(DynamicObject stockEntry) {
    // Reads the flag directly from the given entry object instead of from the model row.
    return stockEntry.getBoolean("isjumplevel");
  }
}
