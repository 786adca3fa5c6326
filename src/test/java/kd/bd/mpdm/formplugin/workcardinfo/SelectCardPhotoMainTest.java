/*
 * Seeds history rows dated today and on an older day, a tool group, and demands whose line
 * versions match or lag the group's version. The static helpers are then called directly.
 * demands() returns id-only query results, which feed the version check and the push. The push
 * needs an open view to show its result form on.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The snapshot versions, tool-group versions and the tool-demand push, as the card plug-ins call them. */
class SelectCardPhotoMainTest {
    /**
     * The same moment is formatted twice: as a version prefix and as a moddate.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private final String todayDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        // Card 7 has today's 00003 and an older 00012. Card 8 has today's 00009.
        host.dataJson("{\"mpdm_mrocardroute_h\":[{\"id\":1,\"cardid\":7,\"moddate\":\"" + todayDate + "\",\"photoversion\":\""
                + today + "00003\"},{\"id\":2,\"cardid\":8,\"moddate\":\"" + todayDate + "\",\"photoversion\":\"" + today
                + "00009\"},{\"id\":3,\"cardid\":7,\"moddate\":\"2020-01-01\",\"photoversion\":\"2020010100012\"}],"
                + "\"mpdm_toolsubgroup\":[{\"id\":11,\"number\":\"TG1\",\"groupversion\":\"V2\"}],"
                + "\"mpdm_cardtooldemand\":[{\"id\":21,\"entryentity\":[{\"id\":211,\"toolsubgroup\":11,\"groupversion\":\"V2\"}]},"
                + "{\"id\":22,\"entryentity\":[{\"id\":221,\"toolsubgroup\":11,\"groupversion\":\"V1\"},{\"id\":222}]}]}");
    }

    private DynamicObjectCollection demands(Object... ids) {
        return QueryServiceHelper.query("mpdm_cardtooldemand", "id", new QFilter[] {new QFilter("id", "in", ids)});
    }

    @Test
    void photoVersionCountsOnFromTodaysHighestOfTheCard() {
        // For card 7, today's highest is 00003, giving 00004; the older 00012 and card 8's 00009
        // do not count. Card 9 has nothing, so it starts at 00001.
        assertEquals(today + "00004", SelectCardPhotoMain.getPhotoVersion(7L, "mpdm_mrocardroute_h"));
        assertEquals(today + "00001", SelectCardPhotoMain.getPhotoVersion(9L, "mpdm_mrocardroute_h"));
    }

    @Test
    void toolGroupVersionRestartsEachDay() {
        // A null version or one from another day restarts at 00001. Today's 00007 steps to 00008.
        assertEquals(today + "00001", SelectCardPhotoMain.createToolGroupVersion(null));
        assertEquals(today + "00008", SelectCardPhotoMain.createToolGroupVersion(today + "00007"));
        assertEquals(today + "00001", SelectCardPhotoMain.createToolGroupVersion("2020010100009"));
    }

    @Test
    void demandsAreTheSameVersionOnlyWhenEveryLineMatchesItsGroup() {
        // Demand 21's line has V2, the same as TG1's V2. Demand 22's line has V1, so the pair
        // fails the check.
        assertTrue(SelectCardPhotoMain.isSameCardToolVersion(demands(21L)));
        assertFalse(SelectCardPhotoMain.isSameCardToolVersion(demands(21L, 22L)));
    }

    @Test
    void pushOpensOneChangeBillOrTheListOfThem() {
        host.open("mpdm_mrocardroute");
        DynamicObjectCollection rows = demands(22L);
        // The rows of demand 22 are listed twice.
        rows.addAll(demands(22L));
        SelectCardPhotoMain.createToCardToolDemand("mpdm_ctoolchange", rows, host.view());
        // This input opens the change bill form directly.
        assertTrue(host.last("form").startsWith("form: mpdm_ctoolchange"));
        host.child();
        assertEquals(2, host.view().getModel().getEntryRowCount("entryentity"));
        // The change bill line keeps the demand line's old version V1.
        assertEquals("V1", host.view().getModel().getValue("groupversion", 0));
        host.parent();
        SelectCardPhotoMain.createToCardToolDemand("mpdm_ctoolchange", demands(21L, 22L), host.view());
        // Two different demands open a list of change bills instead of one bill.
        assertTrue(host.last("form").startsWith("form: bos_list of mpdm_ctoolchange"));
    }
}
