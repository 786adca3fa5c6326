package kd.bd.mpdm.formplugin.manufacturemodel;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Bill edit plugin for operation templates. Fields on the numbered tabs are copies of one
 * operation entry, and getFieldMaps ties each tab field key to the entry field it writes to.
 */
public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener,
    RowClickEventListener {
    // Maps the numbered field keys shown on the tabs to the operation entry field they stand for.
    private Map<String, String> getFieldMaps() {
        // The initial capacity is well above the number of entries, so the map never rehashes
        // while it is filled. With 258 and a load factor of 0.75, the table becomes 512 buckets
        // and resizes only after 384 entries.
        Map<String, String> fieldMaps = new HashMap<>(258);
        // The suffix is the tab the field sits on, and the same operation field is repeated on
        // tabs 1, 2, 3, 5 and 6. Every one of these keys resolves to a single operation entry
        // field.
        fieldMaps.put("oprno1", "oprno");
        fieldMaps.put("oprno2", "oprno");
        fieldMaps.put("oprno3", "oprno");
        fieldMaps.put("oprno5", "oprno");
        fieldMaps.put("oprno6", "oprno");
        fieldMaps.put("oprorg1", "oprorg");
        fieldMaps.put("oprorg2", "oprorg");
        fieldMaps.put("oprorg3", "oprorg");
        fieldMaps.put("oprorg5", "oprorg");
        fieldMaps.put("oprorg6", "oprorg");
        fieldMaps.put("oprworkcenter1", "oprworkcenter");
        fieldMaps.put("oprworkcenter2", "oprworkcenter");
        fieldMaps.put("oprworkcenter3", "oprworkcenter");
        fieldMaps.put("oprworkcenter5", "oprworkcenter");
        fieldMaps.put("oprworkcenter6", "oprworkcenter");
        fieldMaps.put("oprworkshop1", "oprworkshop");
        fieldMaps.put("oprworkshop2", "oprworkshop");
        fieldMaps.put("oprworkshop3", "oprworkshop");
        fieldMaps.put("oprworkshop5", "oprworkshop");
        fieldMaps.put("oprworkshop6", "oprworkshop");
        fieldMaps.put("oproperation1", "oproperation");
        fieldMaps.put("oproperation2", "oproperation");
        fieldMaps.put("oproperation3", "oproperation");
        fieldMaps.put("oproperation5", "oproperation");
        fieldMaps.put("oproperation6", "oproperation");
        fieldMaps.put("oprctrlstrategy1", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy2", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy3", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy5", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy6", "oprctrlstrategy");
        fieldMaps.put("oprstatus1", "oprstatus");
        fieldMaps.put("oprstatus2", "oprstatus");
        fieldMaps.put("oprstatus3", "oprstatus");
        fieldMaps.put("oprstatus5", "oprstatus");
        fieldMaps.put("oprstatus6", "oprstatus");
        fieldMaps.put("oprqty1", "oprqty");
        fieldMaps.put("oprqty2", "oprqty");
        fieldMaps.put("oprqty3", "oprqty");
        fieldMaps.put("oprqty5", "oprqty");
        fieldMaps.put("oprqty6", "oprqty");
        fieldMaps.put("oprearliestbegintime1", "oprearliestbegintime");
        fieldMaps.put("oprlatestbegintime1", "oprlatestbegintime");
        fieldMaps.put("oprearliestfinishtime1", "oprearliestfinishtime");
        fieldMaps.put("oprlatestfinishtime1", "oprlatestfinishtime");
        fieldMaps.put("schedulingcalendar1", "schedulingcalendar");
        fieldMaps.put("oprunit1", "oprunit");
        fieldMaps.put("oprdescription1", "oprdescription");
        fieldMaps.put("machiningtype1", "machiningtype");
        fieldMaps.put("oprtotalinqty1", "oprtotalinqty");
        fieldMaps.put("oprtotaloutqty1", "oprtotaloutqty");
        fieldMaps.put("pushreportqty1", "pushreportqty");
        fieldMaps.put("oprtotalreportqty1", "oprtotalreportqty");
        fieldMaps.put("oprtotalqualifiedqty1", "oprtotalqualifiedqty");
        fieldMaps.put("oprtotalconcessionqty1", "oprtotalconcessionqty");
        fieldMaps.put("oprtotalscrapqty1", "oprtotalscrapqty");
        fieldMaps.put("oprtotalwasteqty1", "oprtotalwasteqty");
        fieldMaps.put("oprtotalmaterialqty1", "oprtotalmaterialqty");
        fieldMaps.put("oprrepairedqty1", "oprrepairedqty");
        fieldMaps.put("oprtotalunqualifiedqty1", "oprtotalunqualifiedqty");
        // operationunit1 is a second tab-1 key for oprunit, next to oprunit1. Both write to the
        // same target.
        fieldMaps.put("operationunit1", "oprunit");
        fieldMaps.put("lockqty1", "lockqty");
        fieldMaps.put("oprunit2", "oprunit");
        fieldMaps.put("oprtotalreworkqty1", "oprtotalreworkqty");
        fieldMaps.put("oprtotalreceiveqty1", "oprtotalreceiveqty");
        fieldMaps.put("oprtotaljunkqty1", "oprtotaljunkqty");
        fieldMaps.put("pushreworkreportqty1", "pushreworkreportqty");
        fieldMaps.put("reworkreportqty1", "reworkreportqty");
        fieldMaps.put("oprtotalinbaseqty1", "oprtotalinbaseqty");
        fieldMaps.put("oprtotaloutbaseqty1", "oprtotaloutbaseqty");
        fieldMaps.put("pushreportbaseqty1", "pushreportbaseqty");
        fieldMaps.put("pushreworkreportbaseqty1", "pushreworkreportbaseqty");
        fieldMaps.put("oprtotalreportbaseqty1", "oprtotalreportbaseqty");
        fieldMaps.put("reworkreportbaseqty1", "reworkreportbaseqty");
        fieldMaps.put("oprtotalqualifiedbaseqty1", "oprtotalqualifiedbaseqty");
        fieldMaps.put("oprtotalreceivebaseqty1", "oprtotalreceivebaseqty");
        fieldMaps.put("oprtotalwastebaseqty1", "oprtotalwastebaseqty");
        fieldMaps.put("oprtotalmaterialbaseqty1", "oprtotalmaterialbaseqty");
        fieldMaps.put("oprtotaljunkbaseqty1", "oprtotaljunkbaseqty");
        fieldMaps.put("oprtotalreworkbaseqty1", "oprtotalreworkbaseqty");
        fieldMaps.put("oprrepairedbaseqty1", "oprrepairedbaseqty");
        fieldMaps.put("oprdescription2", "oprdescription");
        fieldMaps.put("machiningtype2", "machiningtype");
        fieldMaps.put("actualstarttime1", "actualstarttime");
        fieldMaps.put("actualcompletiontime1", "actualcompletiontime");
        fieldMaps.put("oprissplit1", "oprissplit");
        fieldMaps.put("oprsuggestsplitqty1", "oprsuggestsplitqty");
        fieldMaps.put("opractualsplitqty1", "opractualsplitqty");
        fieldMaps.put("oprminworktime1", "oprminworktime");
        fieldMaps.put("oprtimeunit1", "oprtimeunit");
        fieldMaps.put("oprisprocessoverlap1", "oprisprocessoverlap");
        fieldMaps.put("oprminoverlaptime1", "oprminoverlaptime");
        fieldMaps.put("oproverlaptimeunit1", "oproverlaptimeunit");
        fieldMaps.put("oproverlapqty1", "oproverlapqty");
        fieldMaps.put("overlapunit1", "overlapunit");
        fieldMaps.put("oprdescription3", "oprdescription");
        fieldMaps.put("machiningtype3", "machiningtype");
        fieldMaps.put("upperratio1", "upperratio");
        fieldMaps.put("floorratio1", "floorratio");
        fieldMaps.put("upperqty1", "upperqty");
        fieldMaps.put("floorqty1", "floorqty");
        fieldMaps.put("headqty1", "headqty");
        fieldMaps.put("headunit1", "headunit");
        fieldMaps.put("operationqty1", "operationqty");
        fieldMaps.put("basebatchqty1", "basebatchqty");

        fieldMaps.put("oprunit5", "oprunit");
        fieldMaps.put("oprdescription5", "oprdescription");
        fieldMaps.put("machiningtype5", "machiningtype");

        fieldMaps.put("purchaseorg6", "purchaseorg");
        fieldMaps.put("purchasegroup6", "purchasegroup");
        fieldMaps.put("purchaseperson6", "purchaseperson");
        fieldMaps.put("supplier6", "supplier");
        fieldMaps.put("settlementunit6", "settlementunit");
        fieldMaps.put("settlementcoefficient6", "settlementcoefficient");
        fieldMaps.put("currencyfield6", "currencyfield");
        fieldMaps.put("taxrate6", "taxrate");
        fieldMaps.put("taxprice6", "taxprice");
        fieldMaps.put("price6", "price");
        fieldMaps.put("totaldownqty6", "totaldownqty");
        fieldMaps.put("entrymaterial6", "entrymaterial");
        fieldMaps.put("wastetaxprice6", "wastetaxprice");
        fieldMaps.put("wasteprice6", "wasteprice");
        fieldMaps.put("scripprice6", "scripprice");
        fieldMaps.put("scriptaxprice6", "scriptaxprice");
        fieldMaps.put("oprunit6", "oprunit");
        fieldMaps.put("oprdescription6", "oprdescription");
        fieldMaps.put("machiningtype6", "machiningtype");
        fieldMaps.put("purchaser6", "purchaser");
        fieldMaps.put("pushoproutorderqty6", "pushoproutorderqty");
        fieldMaps.put("pushoproutorderbaseqty6", "pushoproutorderbaseqty");
        fieldMaps.put("totaloproutorderqty6", "totaloproutorderqty");
        fieldMaps.put("totaloproutorderbaseqty6", "totaloproutorderbaseqty");
        // The entrust and out-issue fields are added only for sfc_manftech and sfc_outmanftech.
        // Other entity types get no mapping for them. The two entryoutissue keys carry no tab
        // suffix.
        if ("sfc_manftech".equals(getModel().getDataEntityType().getName()) || "sfc_outmanftech"
            .equals(getModel().getDataEntityType().getName())) {
            fieldMaps.put("entrustorderqty6", "entrustorderqty");
            fieldMaps.put("entrustedorderqty6", "entrustedorderqty");
            fieldMaps.put("entrustrinqty6", "entrustrinqty");
            fieldMaps.put("entrustfinqty6", "entrustfinqty");
            fieldMaps.put("entrustdinqty6", "entrustdinqty");
            fieldMaps.put("entryoutissueqty", "outissueqty");
            fieldMaps.put("entryoutissuebaseqty", "outissuebaseqty");
        }
        // First-inspection fields are mapped only on sfc_manftech and sfc_xmanftech.
        Set<String> entity = Sets.newHashSet("sfc_manftech", "sfc_xmanftech");
        if (entity.contains(getModel().getDataEntityType().getName())) {
            fieldMaps.put("firstinspection1", "firstinspection");
            fieldMaps.put("firstinspectionstatus1", "firstinspectionstatus");
            fieldMaps.put("firstinspectioncontrol1", "firstinspectioncontrol");
        }
        // Change-type fields exist only on sfc_xmanftech. They are mapped on tabs 1, 5 and 6.
        if ("sfc_xmanftech".equals(getModel().getDataEntityType().getName())) {
            fieldMaps.put("oprchangetype1", "oprchangetype");
            fieldMaps.put("oprchangetype5", "oprchangetype");
            fieldMaps.put("oprchangetype6", "oprchangetype");
        }
        return fieldMaps;
    }

    /**
     * Copies each changed tab-4 cost center value into the operation entry row that row4 points
     * to.
     */
    private void ecostcenter4Change(ChangeData[] changeArr) {
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            // row4 holds the operation entry row that this tab row mirrors. A value of -1 means
            // there is no linked row, and the loop then stops, so changes after that one are not
            // copied either.
            int row = (Integer) getModel().getValue("row4", changedata.getRowIndex());
            if (row == -1) {
                break;
            }
            // Writing inside beginInit/endInit sets the value without raising change events, so
            // the copy into the operation entry does not trigger a change handler back onto the
            // tab.
            getModel().beginInit();
            getModel().setValue("ecostcenter", changedata.getNewValue(), row);
            getModel().endInit();
            // A value set in init mode is not shown until the cell is refreshed, so the target row
            // is redrawn here.
            getView().updateView("ecostcenter", row);
        }
    }

    /**
     * Copies tab-4 milestone flags into the linked operation entry row. It uses the same row4
     * lookup and -1 stop as the cost center copy. No updateView call follows the write.
     */
    private void ismilestoneprocess4Change(ChangeData[] changeArr) {
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            int row = (Integer) getModel().getValue("row4", changedata.getRowIndex());
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("ismilestoneprocess", changedata.getNewValue(), row);
            getModel().endInit();
        }
    }
}
