/*
 * Drives the work-card route forms through the test host to check how a card's type decides its
 * supplementary tabs, and how each tab opens a child form. One JSON data set is loaded before
 * every test. It links card type 61 through work-type control 51 to three supplementary entities
 * and gives card 201 four material-command records. Tests open a card, click tabs of tabap2, and
 * use child() and parent() to move into the shown page and back. They then read the host's last
 * form, error or tip message and the visible keys.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class WorkCardRouteFormPluginTest {
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        // Card 201 has a use org; 202 has none and is a risk card; 203 is a risk card with
        // cardintegrity A. Route 301's cardid points at 201. Of 201's commands, 403 is disabled,
        // which leaves 400 and 401 in status B and 402 in status A.
        host.dataJson("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"}],"
                + "\"mpdm_worktypectrl\":[{\"id\":51,\"entryentity\":[{\"id\":511,\"basedata\":\"mpdm_cardmatcommand\"},"
                + "{\"id\":512,\"basedata\":\"mpdm_cardriskdef\"},{\"id\":513,\"basedata\":\"mpdm_cbreaker\"}]}],"
                + "\"mpdm_jobcardtype\":[{\"id\":61,\"processtype\":\"A\",\"worktypectrl\":51}],"
                + "\"mpdm_mrocardroute\":[{\"id\":201,\"createorg\":1,\"useorg\":1,\"cardtype\":61},"
                + "{\"id\":202,\"createorg\":1,\"cardtype\":61,\"riskcard\":true},"
                + "{\"id\":203,\"createorg\":1,\"useorg\":1,\"cardtype\":61,\"riskcard\":true,\"cardintegrity\":\"A\"}],"
                + "\"mpdm_workcardroute\":[{\"id\":301,\"cardid\":201,\"cardtype\":61,\"createorg\":1,\"useorg\":1}],"
                + "\"mpdm_cardmatcommand\":[{\"id\":400,\"workcard\":201,\"useorg\":1,\"status\":\"B\",\"createtime\":\"2023-12-01\"},{\"id\":401,\"workcard\":201,\"createorg\":1,\"useorg\":1,\"status\":\"B\","
                + "\"createtime\":\"2024-01-02\"},{\"id\":402,\"workcard\":201,\"useorg\":1,\"status\":\"A\","
                + "\"createtime\":\"2024-01-01\"},{\"id\":403,\"workcard\":201,\"useorg\":1,\"status\":\"C\",\"enable\":false}]}");
    }

    private boolean visible(String key) {
        return host.view().isVisible(key);
    }

    @Test
    void cardTypeDecidesTheSupplementaryTabs() {
        // Card 201 has no risk flag, so only the command and breaker tabs show, even though
        // control 51 also lists cardriskdef.
        host.open("mpdm_mrocardroute", 201L);
        assertTrue(visible("cardmatcommand") && visible("cbreaker"));
        assertFalse(visible("ccardriskdef") || visible("cardskills") || visible("cardtooldemand"));
        // No tab has been opened yet, and the tabs' toolbar items are expected hidden.
        assertFalse(visible("save_cardmatcommand") || visible("new_cbreaker"));
        host.open("mpdm_mrocardroute", 202L);
        // Risk card 202 adds the risk-definition tab.
        assertTrue(visible("ccardriskdef"));
        host.open("mpdm_mrocardroute", 203L);
        // Card 203 is also a risk card, yet with cardintegrity A both the command tab and the risk
        // tab are expected hidden.
        assertFalse(visible("cardmatcommand") || visible("ccardriskdef"));
        // A new card shows its tabs only once the card type is set and the card is saved.
        host.open("mpdm_mrocardroute");
        host.set("cardtype", 61L);
        host.op("save");
        assertTrue(visible("cardmatcommand"));
    }

    @Test
    void tabOpensTheNewestRecordOfTheMostAdvancedStatus() {
        // Opened from route 301, the child params carry wordcardid 201, which is the route's
        // cardid, not the route's own id.
        host.open("mpdm_workcardroute", 301L);
        host.tab("tabap2", "cardmatcommand");
        FormShowParameter shown = host.lastShown();
        // Pk 401 is chosen as follows. The disabled 403 is skipped despite status C, which leaves
        // B as the highest status among 400, 401 and 402. Of the two B records, 401 has the later
        // createtime: 2024-01-02 against 2023-12-01.
        assertEquals("form: mpdm_ccmatcommand params {\"createorg\":1,\"openfromworkcard\":true,\"wordcardid\":201,"
                + "\"useorg\":1,\"materialType\":0,\"entityNumber\":\"mpdm_cardmatcommand\",\"wordcardfield\":\"workcard\","
                + "\"worktypectrlId\":51} pk 401", host.last("form"));
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        // The child's page id is cached under the tab key; the refresh test later expects this
        // entry cleared.
        assertEquals(shown.getPageId(), host.view().getPageCache().get("cardmatcommand"));
        // Record 401 is in status B, so audit and unsubmit show while save stays hidden.
        assertTrue(visible("audit_cardmatcommand") && visible("unsubmit_cardmatcommand"));
        assertFalse(visible("save_cardmatcommand"));
        // Going through pagehoursinfo first means cbreaker is opened from another tab, not
        // straight after the command tab.
        host.tab("tabap2", "pagehoursinfo");
        host.tab("tabap2", "cbreaker");
        assertEquals("form: mpdm_ccbreaker params {\"createorg\":1,\"openfromworkcard\":true,\"wordcardid\":201,"
                + "\"useorg\":1,\"materialType\":0,\"entityNumber\":\"mpdm_cbreaker\",\"wordcardfield\":\"cardnumber\","
                + "\"worktypectrlId\":51}", host.last("form"));
        // Card 201 has no breaker record, so the breaker form opens in ADDNEW with no pk and
        // offers save and submit.
        assertEquals(OperationStatus.ADDNEW, host.lastShown().getStatus());
        assertTrue(visible("save_cbreaker") && visible("submit_cbreaker"));
        // child() makes the new breaker page current, so set writes createorg on it; parent() goes
        // back to the card before the toolbar item runs.
        FormView breaker = host.child();
        host.set("createorg", 1L);
        host.parent();
        host.item("cbreaker", "submit_cbreaker");
        // Submit stores the new record, read back by the child's pk, in status B, and audit then
        // shows.
        assertEquals("B", host.store().load("mpdm_cbreaker", breaker.getModel().getDataEntity().getPkValue())
                .getString("status"));
        assertTrue(visible("audit_cbreaker"));
    }

    @Test
    void aUseOrgThatMayNotCreateGetsNoPage() {
        // Card 202 has a create org but no use org. Its breaker tab is expected to give this
        // permission error instead of a page.
        host.open("mpdm_mrocardroute", 202L);
        host.tab("tabap2", "cbreaker");
        assertEquals("error: 组织无工卡不良明细创建权限，请检查基础数据管控策略的控制规则是否配置正确。", host.last("error"));
        assertNull(host.lastShown());
        assertFalse(visible("save_cbreaker"));
    }

    @Test
    void toolbarOperationRunsOnTheChildPage() {
        host.open("mpdm_mrocardroute", 201L);
        FormView card = host.view();
        host.tab("tabap2", "cardmatcommand");
        FormShowParameter child = host.lastShown();
        host.child();
        host.parent();
        // The audit runs on the child page of record 401 and moves it from B to C, which swaps
        // audit and unsubmit for unaudit.
        host.item("cardmatcommand", "audit_cardmatcommand");
        assertEquals("C", host.store().load("mpdm_cardmatcommand", 401L).getString("status"));
        assertTrue(visible("unaudit_cardmatcommand"));
        assertFalse(visible("audit_cardmatcommand") || visible("unsubmit_cardmatcommand"));
        // createorg is cleared directly on the child view found by page id, so the save below
        // stops at the create-org check with a tip.
        card.getView(child.getPageId()).getModel().setValue("createorg", null);
        host.item("cardmatcommand", "save_cardmatcommand");
        assertEquals("tip: 请先选择创建组织。", host.last("tip"));
        // Refresh returns the card to its base-info tab and forgets the cached child page id.
        host.op("refresh");
        assertEquals("tabpage_baseinfo", ((Tab) card.getControl("tabap")).getCurrentTab());
        assertNull(card.getPageCache().get("cardmatcommand"));
    }
}
