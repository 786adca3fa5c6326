/*
 * Covers behaviour shared by the work card form (mpdm_mrocardroute) and the work card route form
 * (mpdm_workcardroute), which loads a card by cardid. DATA has a %s placeholder that load fills
 * with a 300-character job description. Work type control 51 makes "ata" on the card form
 * required, puts a type-3 control on entryentity.material, and targets businesscontrol only on the
 * route form. The three card types have processing types A, D and C. Panel P1's hours per group
 * type are 1.5 (A), 2 (B) and 9 (C). Route 301 shows card 201's processes through a mirror entry
 * that follows the selected entryentity row.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class WorkCardRouteEditPluginTest {
    static final String DATA = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\"}],\"bd_measureunits\":[{\"id\":10,\"number\":\"PCS\"}],"
            + "\"bd_customer\":[{\"id\":1,\"number\":\"CU1\"}],\"mpdm_maintenequipmodel\":[{\"id\":1,\"number\":\"M1\"}],\"bd_material\":[{\"id\":5,\"number\":\"MAT-A\"}],"
            + "\"mpdm_worktypectrl\":[{\"id\":51,\"entryentity\":[{\"id\":511,\"basedata\":\"mpdm_cardmatcommand\"},"
            + "{\"id\":512,\"basedata\":\"mpdm_cardriskdef\"}],\"fieldentry\":["
            + "{\"id\":521,\"formentity\":\"mpdm_mrocardroute\",\"fieldkey\":\"ata\",\"ctrltype\":\"1\"},"
            + "{\"id\":522,\"formentity\":\"mpdm_mrocardroute\",\"fieldkey\":\"entryentity.material\",\"ctrltype\":\"3\"},"
            + "{\"id\":523,\"formentity\":\"mpdm_workcardroute\",\"fieldkey\":\"businesscontrol\",\"ctrltype\":\"1\"}]}],"
            + "\"mpdm_jobcardtype\":[{\"id\":61,\"number\":\"CT-A\",\"processtype\":\"A\",\"worktypectrl\":51},"
            + "{\"id\":62,\"number\":\"CT-D\",\"processtype\":\"D\",\"worktypectrl\":51},"
            + "{\"id\":63,\"number\":\"CT-C\",\"processtype\":\"C\",\"worktypectrl\":51}],"
            + "\"mpdm_panelprogroup\":[{\"id\":71,\"paneltimetype\":\"A\"},{\"id\":72,\"paneltimetype\":\"B\"},{\"id\":73,\"paneltimetype\":\"C\"}],"
            + "\"mpdm_paneldef\":[{\"id\":81,\"number\":\"P1\",\"paneltimes\":[{\"id\":811,\"progroup\":71,\"workhours\":1.5},"
            + "{\"id\":812,\"progroup\":72,\"workhours\":2},{\"id\":813,\"progroup\":73,\"workhours\":9}]}],"
            + "\"mpdm_processgroup\":[{\"id\":91,\"number\":\"G1\"},{\"id\":92,\"number\":\"G2\"}],"
            + "\"mpdm_workcentre\":[{\"id\":95,\"number\":\"WC1\"}],\"mpdm_doctype\":[{\"id\":96,\"number\":\"DT1\"}],"
            + "\"mpdm_activity\":[{\"id\":1253659859950239744,\"number\":\"ACT\"}],"
            + "\"mpdm_businesscontrol\":[{\"id\":97,\"number\":\"BC1\",\"enable\":\"1\"}],"
            + "\"mpdm_mrocardroute\":[{\"id\":201,\"number\":\"MC1\",\"createorg\":1,\"useorg\":1,\"status\":\"A\",\"cardtype\":61,"
            + "\"relentryentity1\":[{\"id\":2011,\"doctype\":96,\"docnum\":\"D-1\"},{\"id\":2012,\"docnum\":\"D-2\"}],"
            + "\"entryentity1\":[{\"id\":2013,\"panelnumber\":81,\"panelsumhours\":3.5}],"
            + "\"entryentity2\":[{\"id\":2015,\"jobpage\":\"1\",\"jobdesc\":\"%s\"}]},"
            + "{\"id\":202,\"number\":\"MC2\",\"status\":\"C\",\"cardtype\":61}],"
            + "\"mpdm_workcardroute\":[{\"id\":301,\"cardid\":201,\"cardtype\":61,\"createorg\":1,\"useorg\":1,"
            + "\"entryentity\":[{\"id\":3011,\"processseq\":\"1\"},{\"id\":3012,\"processseq\":\"2\"}],"
            + "\"processentry\":[{\"id\":3021,\"parent\":\"1\",\"processgroup\":91,\"standardhours\":1},"
            + "{\"id\":3022,\"parent\":\"2\",\"processgroup\":92,\"standardhours\":2},"
            + "{\"id\":3023,\"parent\":\"2\",\"processgroup\":91,\"standardhours\":3}],"
            + "\"processentry1\":[{\"id\":3031},{\"id\":3032}]}]}";

    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            desc.append('x');
        }
        // String.format swaps the single %s for the 300-character description.
        host.dataJson(String.format(DATA, desc));
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    private FieldEdit edit(String key) {
        return host.view().getControl(key);
    }

    private boolean visible(String key) {
        return host.view().isVisible(key);
    }

    @Test
    void customerOrMaterialTypeClearsTheAta() {
        host.open("mpdm_mrocardroute", 201L);
        // Setting either the customer or the material type empties the ATA, even when the new
        // value matches the old one.
        host.set("ata", "A1");
        host.set("customer", 1L);
        assertEquals("", model().getValue("ata"));
        host.set("ata", "A2");
        host.set("materialtype", 1L);
        assertEquals("", model().getValue("ata"));
    }

    @Test
    void loadedCardLocksItsTypeAndAppliesTheControlScheme() {
        host.open("mpdm_mrocardroute", 201L);
        // On a loaded card the type is locked. Only the card-form field controls apply, so
        // businesscontrol, which is controlled on the route form, stays optional.
        assertFalse(host.view().isEnabled("cardtype"));
        assertTrue(edit("ata").isMustInput());
        assertFalse(visible("material") || visible("model") || visible("materialname"));
        assertFalse(visible("cardhourtype"));
        assertEquals("A", model().getValue("processtype"));
        assertFalse(edit("businesscontrol").isMustInput());
    }

    @Test
    void outsourcedTypeOnANewCardFixesTheUnitAndClearsTheMaterial() {
        host.open("mpdm_mrocardroute");
        assertTrue(host.view().isEnabled("cardtype"));
        // Choosing type D on a new card clears the material and fills PCS, the only unit in DATA,
        // into the unit field, renames it and makes it required.
        host.set("material", 5L);
        host.set("cardtype", 62L);
        assertEquals("D", model().getValue("processtype"));
        assertNull(model().getValue("material"));
        assertEquals(10L, ((DynamicObject) model().getValue("unit")).getPkValue());
        assertTrue(edit("unit").isMustInput() && edit("materialtype").isMustInput());
        assertFalse(edit("material").isMustInput() || visible("bomversion") || visible("materialgroup"));
        assertEquals("默认计量单位", edit("unit").getState().get("caption"));
    }

    @Test
    void typeCShowsAndRequiresTheHourType() {
        host.open("mpdm_mrocardroute");
        // Type C shows the hour type and makes it required, and it leaves the unit caption unset.
        host.set("cardtype", 63L);
        assertTrue(visible("cardhourtype") && edit("cardhourtype").isMustInput());
        assertTrue(edit("unit").getState().get("caption") == null);
    }

    @Test
    void panelHoursSumOnlyMachineAndManHours() {
        host.open("mpdm_mrocardroute", 202L);
        host.addRow("entryentity1");
        // Only group types A and B count: 1.5 + 2 = 3.5, and the 9 hours of type C are left out.
        host.set("panelnumber", 81L, 0);
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) model().getValue("panelsumhours", 0)));
    }

    @Test
    void routeFormCopiesTheLinkedCardsEntries() {
        host.open("mpdm_workcardroute", 301L);
        // The route form copies the card's reference rows, keeping the empty doctype on row 1.
        assertEquals(2, model().getEntryRowCount("relentryentity1"));
        assertNull(model().getValue("doctype", 1));
        assertEquals("D-2", model().getValue("docnum", 1));
        // jobdesc is cut to 255 characters, and jobdesc_tag keeps all 300.
        assertEquals(255, ((String) model().getValue("jobdesc", 0)).length());
        assertEquals(300, ((String) model().getValue("jobdesc_tag", 0)).length());
        // Opening the panel tab copies the card's panels again, so the cleared panel comes back as
        // 81.
        host.set("panelnumber", null, 0);
        host.tab("tabap2", "panelinfo");
        assertEquals(81L, ((DynamicObject) model().getValue("panelnumber", 0)).getPkValue());
    }

    @Test
    void mirrorShowsTheSelectedProcessAndWritesBackToItsSourceRow() {
        host.open("mpdm_workcardroute", 301L);
        // entryentity row 0 (processseq "1") mirrors process 3021. Row 1 (processseq "2") mirrors
        // processes 3022 and 3023, in that order.
        assertEquals(91L, ((DynamicObject) model().getValue("processgroup3", 0)).getPkValue());
        host.row("entryentity", 1);
        assertEquals(92L, ((DynamicObject) model().getValue("processgroup3", 0)).getPkValue());
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) model().getValue("standardhours3", 1)));
        // Mirror row 1 writes back to processentry row 2, and process 3021 keeps its 1 hour.
        host.set("standardhours3", 7, 1);
        host.set("processgroup3", 92L, 1);
        assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) model().getValue("standardhours", 2)));
        assertEquals(92L, ((DynamicObject) model().getValue("processgroup", 2)).getPkValue());
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model().getValue("standardhours", 0)));
        host.op("save");
        // After saving, the mirror is rebuilt for the still-selected entryentity row 1.
        assertEquals(92L, ((DynamicObject) model().getValue("processgroup3", 0)).getPkValue());
    }

    @Test
    void workCentreAddsOneDefaultActivityUnderTheMirroredProcess() {
        host.open("mpdm_workcardroute", 301L);
        host.row("entryentity", 1);
        // Setting a work centre adds one activity under the mirrored process (processentry row 2).
        // Setting it again after clearing it does not add a second one, and process 3021 gets
        // none.
        host.set("workcenter3", 95L, 1);
        host.row("processentry", 2);
        assertEquals(1, model().getEntryRowCount("actentryentity"));
        assertEquals(1253659859950239744L, ((DynamicObject) model().getValue("activity", 0)).getPkValue());
        host.set("workcenter3", null, 1);
        host.set("workcenter3", 95L, 1);
        assertEquals(1, model().getEntryRowCount("actentryentity"));
        host.row("processentry", 0);
        assertEquals(0, model().getEntryRowCount("actentryentity"));
    }

    @Test
    void closePromptOnlyForCardsInStatusA() {
        host.open("mpdm_mrocardroute", 201L);
        // Only a card in status A asks before closing. A status C card and the route form close
        // without asking.
        host.set("ata", "x");
        host.close();
        assertEquals("closed: mpdm_mrocardroute (unsaved changes)", host.last("closed"));
        host.open("mpdm_mrocardroute", 202L);
        host.set("ata", "x");
        host.close();
        assertEquals("closed: mpdm_mrocardroute", host.last("closed"));
        host.open("mpdm_workcardroute", 301L);
        host.set("ata", "x");
        host.close();
        assertEquals("closed: mpdm_workcardroute", host.last("closed"));
    }

    @Test
    void businessControlPickerFillsTheChosenNumber() {
        host.open("mpdm_mrocardroute", 202L);
        // The picker lists only enabled business controls. Choosing 97 writes its number, BC1,
        // into the field, and the view returns to the card.
        host.click("businesscontrol");
        assertEquals("form: bos_listf7 of mpdm_businesscontrol filters [enable = 1]", host.last("form"));
        host.child();
        host.selectRows("list", "97");
        host.returnData(null);
        assertEquals("BC1", model().getValue("businesscontrol"));
        FormView card = host.view();
        assertEquals("mpdm_mrocardroute", card.getEntityId());
    }
}
