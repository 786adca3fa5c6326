/*
 * Checks work card import through Host.importRows, which takes a JSON array of rows and returns
 * one result line per row, either saved or cancelled with its messages. Each test loads the
 * edit-plugin test's DATA and then adds zones, a model without a group, a card type, a panel with
 * hours, and an ATA coding rule. The tests confirm that a new card gets its references resolved,
 * its ATA reformatted, its pages and operations linked and numbered, and its hours totalled. They
 * also confirm that a bad row cancels only itself, and that override mode merges with the stored
 * pages.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

class WorkCardDataImportPluginTest {
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        host.dataJson(WorkCardMROcardRouteEditPluginTest.DATA);
        // The coding rule has two segments of length 2 and type "1", joined by "-", so the ATA "21
        // 5" is stored as "21-05". Panel P2's only hour row belongs to group 71 (time type A) with
        // 2 hours. Model M9 has no group, unlike M1 in DATA, and row 0 of the error test relies on
        // that.
        host.dataJson("{\"mpdm_functionlocation\":[{\"id\":601,\"number\":\"Z1\",\"enable\":\"1\",\"status\":\"C\",\"materialtype\":1},"
                + "{\"id\":602,\"number\":\"Z2\",\"enable\":\"1\",\"status\":\"C\",\"materialtype\":1}],"
                + "\"mpdm_maintenequipmodel\":[{\"id\":9,\"number\":\"M9\"}],\"mpdm_jobcardtype\":[{\"id\":64,\"number\":\"CT-B\",\"photodimension\":\"B\"}],"
                + "\"mpdm_panelprogroup\":[{\"id\":71,\"paneltimetype\":\"A\"}],"
                + "\"mpdm_paneldef\":[{\"id\":82,\"number\":\"P2\",\"enable\":\"1\",\"status\":\"C\",\"materialtype\":1,"
                + "\"paneltimes\":[{\"id\":821,\"progroup\":71,\"workhours\":2}]}],"
                + "\"mpdm_filecoderule\":[{\"id\":851,\"number\":\"ATA\",\"enable\":\"1\",\"doctype\":1539125409843563520,\"separator\":\"-\","
                + "\"segments\":[{\"id\":8511,\"seglength\":2,\"segtype\":\"1\"},{\"id\":8512,\"seglength\":2,\"segtype\":\"1\"}]}]}");
    }

    private DynamicObject stored(String number) {
        // get(0) throws when the number was never saved, so a failed import shows up here and not
        // as a wrong value.
        return host.store().find("mpdm_mrocardroute", new QFilter("number", "=", number)).get(0);
    }

    @Test
    void newCardIsResolvedAndBuiltFromItsPages() {
        // The three page rows carry pageseq 1, 1 and 2, and the duplicate collapses into one page.
        // Operations point at pages by pageseq1. The empty second panel row is dropped.
        List<String> lines = host.importRows("mpdm_mrocardroute", "new", "[{\"number\":\"I1\",\"createorg\":{\"number\":\"O1\"},"
                + "\"materialtype\":{\"number\":\"M1\"},\"zone\":{\"number\":\"Z1\"},\"mulzone\":{\"number\":\"Z1,Z2\"},\"ata\":\"21 5\","
                + "\"entryentity1\":[{\"panelnumber\":{\"number\":\"P2\"}},{}],"
                + "\"pageentity\":[{\"pageseq\":\"1\"},{\"pageseq\":\"1\"},{\"pageseq\":\"2\"}],"
                + "\"processentry\":[{\"pageseq1\":\"1\",\"standardhours\":2},{\"pageseq1\":\"1\",\"standardhours\":3,\"customhours\":1},"
                + "{\"pageseq1\":\"2\",\"standardhours\":5,\"actentryentity\":[{\"processstage\":\"B\"}]}]}]");
        assertTrue(lines.get(0).contains("saved"));
        DynamicObject card = stored("I1");
        assertEquals("21-05", card.getString("ata"));
        assertEquals(601L, card.getDynamicObject("zone").getPkValue());
        assertEquals(2, card.getDynamicObjectCollection("mulzone").size());
        assertTrue(card.getBoolean("isgeneratephoto"));
        DynamicObjectCollection pages = card.getDynamicObjectCollection("pageentity");
        DynamicObjectCollection ops = card.getDynamicObjectCollection("processentry");
        assertEquals(2, pages.size());
        // Page 2's generated id is written into both the page-version row in entryentity and the
        // page-2 operation's versionid.
        assertEquals(pages.get(1).getPkValue(), card.getDynamicObjectCollection("entryentity").get(1).get("pageversionid"));
        assertEquals(pages.get(1).getPkValue(), ops.get(2).get("versionid"));
        // Operation numbers restart on each page in steps of 10: the second operation of page 1
        // gets "20", and the first operation of page 2 gets "10".
        assertEquals(Arrays.asList("1", "20", "2", "10"), Arrays.asList(ops.get(1).getString("parent"), ops.get(1).getString("operationno"),
                ops.get(2).getString("parent"), ops.get(2).getString("operationno")));
        // Operation 0 has no customhours, so it takes its standardhours value of 2. Operation 1
        // keeps the 1 it was given.
        assertEquals(2, ops.get(0).getInt("customhours"));
        assertEquals(1, ops.get(0).getDynamicObject("productionorg").getLong("id"));
        assertEquals("1001", ops.get(0).getString("machiningtype"));
        // The imported processstage "B" is stored as "A".
        assertEquals("A", ops.get(2).getDynamicObjectCollection("actentryentity").get(0).getString("processstage"));
        // Page 1 totals trace as pagesumhours = 2 + 3 from standardhours and calsumhours = 2 + 1
        // from customhours.
        assertEquals(5, pages.get(0).getInt("pagesumhours"));
        assertEquals(3, pages.get(0).getInt("calsumhours"));
        assertEquals(1, card.getDynamicObjectCollection("entryentity1").size());
        // panelsumhours of 2 comes from P2's group-type-A hour row.
        assertEquals(2, card.getDynamicObjectCollection("entryentity1").get(0).getInt("panelsumhours"));
    }

    @Test
    void rowErrorsCancelOnlyTheirRows() {
        // Each row breaks one rule: I2 uses an ungrouped model, I3 uses the unknown zone Z4, I4
        // has a letter in its first ATA segment, I5 has one ATA segment where two are needed, and
        // I6 has bad page and operation numbers. I7 is valid.
        List<String> lines = host.importRows("mpdm_mrocardroute", "new", "[{\"number\":\"I2\",\"materialtype\":{\"number\":\"M9\"}},"
                + "{\"number\":\"I3\",\"materialtype\":{\"number\":\"M1\"},\"mulzone\":{\"number\":\"Z1,Z4\"}},"
                + "{\"number\":\"I4\",\"ata\":\"2A-1\"},{\"number\":\"I5\",\"ata\":\"21\"},"
                + "{\"number\":\"I6\",\"pageentity\":[{\"pageseq\":\"x\"},{\"pageseq\":\"3\"},{\"pageseq\":\"4\"},{\"pageseq\":\"3\"}],"
                + "\"processentry\":[{\"pageseq1\":\"9\"},{}]},{\"number\":\"I7\"}]");
        assertEquals("import mpdm_mrocardroute row 0: cancelled [维修型号M9未匹配到层级类别L1MPD，请修改。]", lines.get(0));
        assertEquals("import mpdm_mrocardroute row 1: cancelled [多区域Z1,Z4未匹配对应数据，请修改。]", lines.get(1));
        assertEquals("import mpdm_mrocardroute row 2: cancelled [ATA不符合编码规则“ATA”：第1段应为不超过2位的数字。]", lines.get(2));
        assertEquals("import mpdm_mrocardroute row 3: cancelled [ATA不符合编码规则“ATA”：应为2段，录入了1段。]", lines.get(3));
        // Messages number entry rows from 5. Page index 0 ("x") is reported as row 5, the
        // duplicate "3" at indexes 1 and 3 as rows 6 and 8, the missing pageseq1 at operation
        // index 1 as row 6, and the unmatched "9" at index 0 as row 5.
        assertEquals("import mpdm_mrocardroute row 4: cancelled [“页码”第5行不为正整数，请修改。, 页码第6行与第8行一致，请修改。, "
                + "工序页码第6行必录，请修改。, 工序页码第5行【9】与页码行不匹配，请修改。]", lines.get(4));
        // The last row is saved even though all five rows before it were cancelled.
        assertTrue(lines.get(5).contains("saved"));
    }

    @Test
    void overrideKeepsStoredPagesAndFlagsANewVersion() {
        // Override merges with MC5's stored pages, so a new page with pageseq "2" clashes with
        // stored page 5102.
        List<String> lines = host.importRows("mpdm_mrocardroute", "override",
                "[{\"number\":\"MC5\",\"pageentity\":[{\"pageseq\":\"2\"}],\"processentry\":[{\"pageseq1\":\"2\"}]}]");
        assertEquals("import mpdm_mrocardroute row 0: cancelled [“页码”第1行数据2重复，请修改。]", lines.get(0));
        // Giving the stored id 5102 marks the row as that page, not a duplicate. Card type CT-B
        // then leaves the photo flag false.
        host.importRows("mpdm_mrocardroute", "override", "[{\"number\":\"MC5\",\"cardtype\":{\"number\":\"CT-B\"},"
                + "\"pageentity\":[{\"id\":5102,\"pageseq\":\"2\"}]}]");
        assertEquals(false, stored("MC5").getBoolean("isgeneratephoto"));
        // A changed cardversion sets the photo flag again, and the merge still leaves both stored
        // pages.
        host.importRows("mpdm_mrocardroute", "override", "[{\"number\":\"MC5\",\"cardversion\":\"V2\"}]");
        assertEquals(true, stored("MC5").getBoolean("isgeneratephoto"));
        assertEquals(2, stored("MC5").getDynamicObjectCollection("pageentity").size());
    }
}
