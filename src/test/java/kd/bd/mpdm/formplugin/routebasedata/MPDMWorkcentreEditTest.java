/*
 * Exercises the work centre form through the test host. It covers defaults taken from the list's
 * tree node, save and submit, and the group-driven ability type and required activity standard. It
 * also covers capacity rows and their formula result, duplicate product rows, the F7 picker
 * filters, the resource link and copy. DATA is written with single quotes and turned into JSON by
 * replacing every single quote with a double quote, so no value in it may contain an apostrophe.
 * The text and rows helpers render values through Host.text, and most assertions compare those
 * strings, with "null" for an empty reference.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.Host;

class MPDMWorkcentreEditTest {
    /**
     * Orgs O1 and O3 are inventory orgs and O2 is not; relation 601 links O2 to O3. Warehouses 61
     * and 63 are set up on O1, but only 61 has initstatus B, and 62 is set up on O3. Group machine
     * (92) has ability type 82 and requires an activity standard; group manual (91) has 81 and
     * does not. Centre 11 uses R1; R1 and R2 have sharingtype 2, R3 has 1. Capacity group CG1 has
     * two type A rows and one type B row computed as param_0*param_1/7.
     */
    private static final String DATA = ("{'bos_org':[{'id':1,'number':'O1','fisinventory':true},"
            + "{'id':2,'number':'O2','fisinventory':false},{'id':3,'number':'O3','fisinventory':true}],"
            + "'bos_user':[{'id':1,'number':'U1'}],"
            + "'bos_org_typerelation':[{'id':501,'fromtype':'04','totype':'05'}],"
            + "'bos_org_orgrelation':[{'id':601,'typerelation':501,'fromorg':2,'toorg':3}],"
            + "'bd_location':[{'id':71,'number':'L1'},{'id':72,'number':'L2'}],"
            + "'bd_warehouse':[{'id':61,'number':'W1','entryentity':[{'id':611,'location':71},{'id':612,'location':72}]},"
            + "{'id':62,'number':'W2'},{'id':63,'number':'W3'}],"
            + "'im_warehousesetup':[{'id':701,'warehouse':61,'org':1,'enable':'1','initstatus':'B','startstatus':'B'},"
            + "{'id':702,'warehouse':62,'org':3,'enable':'1','initstatus':'B','startstatus':'B'},"
            + "{'id':703,'warehouse':63,'org':1,'enable':'1','initstatus':'A','startstatus':'B'}],"
            + "'mpdm_abilitytype':[{'id':81,'number':'AT1'},{'id':82,'number':'AT2'}],"
            + "'mpdm_workcentgroup':[{'id':91,'number':'manual','abilitygroup':81,'activitystamust':false},"
            + "{'id':92,'number':'machine','abilitygroup':82,'activitystamust':true}],"
            + "'mpdm_resources':[{'id':41,'number':'R1','sharingtype':'2'},{'id':42,'number':'R2','sharingtype':'2'},"
            + "{'id':43,'number':'R3','sharingtype':'1'}],"
            + "'mpdm_workcentre':[{'id':11,'number':'WC1','groupid':92,'abilitytype':82,"
            + "'entryresouce':[{'id':111,'resource':41}]}],"
            + "'bd_measureunits':[{'id':31,'number':'PCS'},{'id':32,'number':'H'}],"
            + "'mpdm_activity':[{'id':51,'number':'ACT1','processstage':'S1','baseqty':2,'unit':32},"
            + "{'id':52,'number':'ACT2','processstage':'S2','baseqty':1,'unit':31}],"
            + "'mpdm_formula':[{'id':56,'number':'F1','processstage':'S1'},{'id':57,'number':'F2','processstage':'S2'}],"
            + "'mpdm_activestandard':[{'id':55,'number':'AS1','entry':[{'id':551,'activenumber':51,"
            + "'activityformula':56,'reportformula':56},{'id':552,'activenumber':52}]}],"
            + "'mpdm_capacitygroup':[{'id':21,'number':'CG1','entryentity':["
            + "{'id':211,'capacitytype':'A','capacityname':'人数','capacitynumber':'param_0'},"
            + "{'id':212,'capacitytype':'A','capacityname':'时长','capacitynumber':'param_1'},"
            + "{'id':213,'capacitytype':'B','capacityname':'产能','capacitynumber':'param_2',"
            + "'capacitycalen':'param_0*param_1/7'}]}],"
            + "'bd_material':[{'id':1001,'number':'M1'}],'bd_materialgroup':[{'id':1101,'number':'MG1'}]}")
            .replace('\'', '"');
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.dataJson(DATA);
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    /**
     * With no row argument it reads a header field, otherwise an entry field at the first given
     * row; any further arguments are ignored.
     */
    private String text(String key, int... row) {
        return Host.text(row.length == 0 ? model().getValue(key) : model().getValue(key, row[0]));
    }

    /** A new centre with product row 0 on material M1 and capacity group CG1, under group 92. */
    private void productRowWithCapacityGroup() {
        host.open("mpdm_workcentre");
        host.set("groupid", "machine");
        host.addRow("entryproduct");
        host.set("producttype", "A", 0);
        host.set("materielf7", "M1", 0);
        host.set("capagroupnum", "CG1", 0);
    }

    @Test
    void newCentreTakesItsDefaultsFromTheTreeNodeOfTheList() {
        // The list's page cache carries the selected tree node under workcentid, and openFrom
        // opens the new centre from that list.
        host.list("mpdm_workcentre");
        host.view().getPageCache().put("workcentid", "workcent11");
        host.openFrom("mpdm_workcentre", null, Collections.<String, Object>emptyMap());
        // "workcent11" names centre 11, so its group machine, ability type AT2 and the centre
        // itself as parent are taken over.
        assertEquals("machine AT2 WC1", text("groupid") + " " + text("abilitytype") + " " + text("parentcenter"));
        // Closing returns to the list, so the next page-cache entry and openFrom act on it again.
        host.close();
        // A bare id 91 names a group: manual, with AT1 from its ability group 81 and no parent
        // centre.
        host.view().getPageCache().put("workcentid", "91");
        host.openFrom("mpdm_workcentre", null, Collections.<String, Object>emptyMap());
        assertEquals("manual AT1 null", text("groupid") + " " + text("abilitytype") + " " + text("parentcenter"));
        host.close();
        host.view().getPageCache().put("workcentid", "root");
        host.openFrom("mpdm_workcentre", null, Collections.<String, Object>emptyMap());
        assertEquals("null", text("groupid"));
    }

    @Test
    void saveSetsTheCentreOnProductRowsAndTheBackflushDefault() {
        host.open("mpdm_workcentre");
        host.set("number", "WC9");
        host.addRow("entryproduct");
        host.op("save");
        DynamicObject stored = host.store().load("mpdm_workcentre", model().getDataEntity().getPkValue());
        // On save, the product row's workcentf7 points to the saved centre itself.
        assertEquals(stored.getPkValue(), stored.getDynamicObjectCollection("entryproduct").get(0).getRefPk("workcentf7"));
        // An unset backflush flag is stored as "0".
        assertEquals("0", stored.getString("backflushflag"));
        host.set("backflushflag", "1");
        host.op("submit");
        assertEquals("1", text("backflushflag"));
        assertEquals("B", host.store().load("mpdm_workcentre", stored.getPkValue()).getString("status"));
    }

    @Test
    void groupSetsAbilityTypeAndWhetherAnActivityStandardIsRequired() {
        host.open("mpdm_workcentre");
        BasedataEdit standard = host.view().getControl("activestandard");
        // A new centre requires the activity standard before any group is chosen.
        assertTrue(standard.isMustInput());
        // The manual group has activitystamust false, which lifts the requirement, and its ability
        // group gives AT1.
        host.set("groupid", "manual");
        assertEquals("AT1", text("abilitytype"));
        assertFalse(standard.isMustInput());
        host.set("groupid", "machine");
        assertEquals("AT2", text("abilitytype"));
        assertTrue(standard.isMustInput());
    }

    @Test
    void capacityGroupBuildsTheFixedAndCalculatedRows() {
        productRowWithCapacityGroup();
        // CG1's two type A rows become fixed rows with efficiency 1 and creator U1. Its type B row
        // becomes a calculated row keeping the formula, work type A and precision 2.
        assertEquals("[param_0 1 U1, param_1 1 U1]", rows("subentryentityfix", "capacitynumber", "efficiencyqty", "createrfield1"));
        assertEquals("[param_2 param_0*param_1/7 A 2]", rows("subentryentitycal", "capacitynumber1", "capacitycalen", "workstype", "precision"));
    }

    @Test
    void formulaResultIsTruncatedToTwoPlacesOrThePrecisionAndNeedsEveryQuantity() {
        productRowWithCapacityGroup();
        host.set("capacityqty", 4, 0);
        // Only param_0 = 4 is given and param_1 is still missing, so the result stays empty.
        assertEquals("", text("completeresult", 0));
        host.set("capacityqty", 6, 1);
        // 4 * 6 / 7 = 3.428571..., cut (not rounded) to the default two places: 3.42.
        assertEquals("3.42", text("completeresult", 0));
        host.set("precision", 3, 0);
        // Precision 3 on the calculated row gives 3.428.
        assertEquals("3.428", text("completeresult", 0));
        host.set("capacityqty", 0, 1);
        // A zero quantity counts as missing, so the result is empty again.
        assertEquals("", text("completeresult", 0));
    }

    @Test
    void duplicateProductRowsAreRevertedWithATip() {
        productRowWithCapacityGroup();
        host.addRow("entryproduct");
        host.set("producttype", "A", 1);
        host.set("materielf7", "M1", 1);
        host.set("capagroupnum", "CG1", 1);
        // Row 1 repeats row 0's type, material and capacity group, so capagroupnum, the field just
        // set, is reverted.
        assertEquals("tip: 产品维度+物料+能力项组重复，请重新选择。", host.last("tip"));
        assertEquals("null", text("capagroupnum", 1));
        host.addRow("entryproduct");
        host.set("producttype", "A", 2);
        host.set("materielf7", "M1", 2);
        // Row 2 repeats type A and material M1 without a capacity group, so the duplicate is
        // caught on the material and materielf7 is reverted.
        assertEquals("tip: 产品维度+物料重复，请重新选择。", host.last("tip"));
        assertEquals("null", text("materielf7", 2));
        // With rows 1 and 2 switched to type C, they are compared on material group, and row 2's
        // MG1 is reverted.
        host.set("producttype", "C", 1);
        host.set("materialgroup", "MG1", 1);
        host.set("producttype", "C", 2);
        host.set("materialgroup", "MG1", 2);
        assertEquals("tip: 产品维度+物料控制组重复，请重新选择。", host.last("tip"));
        assertEquals("null", text("materialgroup", 2));
    }

    @Test
    void activityStandardFillsTheProcessRows() {
        host.open("mpdm_workcentre");
        host.set("activestandard", "AS1");
        // Each standard entry becomes a process row with its activity's base quantity and unit.
        // Formulas are copied where the entry has them, so entry 552 leaves both null.
        assertEquals("[ACT1 2 H F1 F1, ACT2 1 PCS null null]",
                rows("processactivetable", "processnumber", "processqty", "processunit", "activeformula", "reportformula"));
    }

    @Test
    void newWarehouseClearsTheLocation() {
        host.open("mpdm_workcentre");
        host.set("warehouse", "W1");
        host.set("location", "L1");
        host.set("warehouse", "W2");
        assertEquals("null", text("location"));
    }

    @Test
    void resourcePickerHidesSharedResourcesInUse() {
        host.open("mpdm_workcentre");
        host.addRow("entryresouce");
        host.set("resource", "R2", 0);
        host.f7("resource", 0);
        // The filter lists R2 (42), chosen in this form, ahead of R1 (41), used by stored centre
        // 11. Only R3, with sharingtype 1, is offered.
        assertEquals("f7 resource: mpdm_resources filters [id not in [42, 41]] rows [R3]", host.last("f7"));
    }

    @Test
    void warehousePickerOffersTheOrgsOrItsStockOrgsStartedWarehouses() {
        host.open("mpdm_workcentre");
        host.set("createorg", "O1");
        host.f7("warehouse", -1);
        // O1 has setups for 61 and 63, but 63 has initstatus A, so only 61 is offered.
        assertEquals("f7 warehouse: bd_warehouse filters [id in [61]] rows [W1]", host.last("f7"));
        host.set("createorg", "O2");
        host.f7("warehouse", -1);
        // O2 is not an inventory org, so relation 601 leads to O3, whose set-up warehouse 62 is
        // offered.
        assertEquals("f7 warehouse: bd_warehouse filters [id in [62]] rows [W2]", host.last("f7"));
    }

    @Test
    void locationPickerNeedsAWarehouseAndOffersItsLocations() {
        host.open("mpdm_workcentre");
        host.f7("location", -1);
        assertEquals("tip: 请先录入仓库。", host.last("tip"));
        // Without a warehouse the picker is cancelled with a tip.
        assertEquals("f7 location: cancelled", host.last("f7"));
        host.set("warehouse", "W1");
        host.f7("location", -1);
        // The offered locations are those on W1's entry rows, 71 and 72.
        assertEquals("f7 location: bd_location filters [id in [71, 72]] rows [L1, L2]", host.last("f7"));
    }

    @Test
    void processPickerOffersTheProcessesOfTheProcessRows() {
        host.open("mpdm_workcentre");
        host.set("activestandard", "AS1");
        host.addRow("entryresouce");
        host.f7("processactive", 0);
        // The offered ids are the activities on the process rows filled from AS1.
        assertEquals("f7 processactive: mpdm_activity filters [id in [51, 52]] rows [ACT1, ACT2]", host.last("f7"));
    }

    @Test
    void formulaPickersNeedTheRowsProcessAndFilterByItsStage() {
        host.open("mpdm_workcentre");
        host.set("activestandard", "AS1");
        host.addRow("processactivetable");
        host.f7("activeformula", 2);
        // The added row 2 has no process, and the tip counts rows from 1.
        assertEquals("tip: 请填写工序活动分录第3行工序编码。", host.last("tip"));
        host.f7("reportformula", 1);
        // Row 1 holds ACT2, in stage S2, so only formula F2 is offered.
        assertEquals("f7 reportformula: mpdm_formula filters [processstage = S2] rows [F2]", host.last("f7"));
    }

    @Test
    void resourceLinkOpensTheSharedResourceForm() {
        host.open("mpdm_workcentre", 11L);
        host.link("entryresouce", "resource", 0);
        // The form gets the resource id, the row index and the centre id.
        assertEquals("form: mpdm_sharingresouce params {\"resouce\":41,\"entryIndex\":0,\"workcentid\":11}", host.last("form"));
    }

    @Test
    void copyDropsTheResourceRows() {
        host.open("mpdm_workcentre", 11L);
        host.op("copy");
        // Copy empties the resource rows but keeps the other values, such as the group.
        assertEquals(0, model().getEntryRowCount("entryresouce"));
        assertEquals("machine", text("groupid"));
    }

    /**
     * Renders an entry as "[a b, c d]", with fields split by a space and rows by a comma and
     * space; an empty entry gives "[]".
     */
    private String rows(String entry, String... fields) {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject row : model().getEntryEntity(entry)) {
            // A length above 1 means a row was already written after the opening bracket, so a
            // separator is needed.
            sb.append(sb.length() > 1 ? ", " : "");
            for (int i = 0; i < fields.length; i++) {
                sb.append(i > 0 ? " " : "").append(Host.text(row.get(fields[i])));
            }
        }
        return sb.append(']').toString();
    }
}
