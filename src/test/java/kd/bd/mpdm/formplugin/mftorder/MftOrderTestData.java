/*
 * Holds the fastjson records shared by the production order list and edit tests as one constant.
 * Each test loads it with host.dataJson before layering its own records on top, and the class
 * itself is never instantiated.
 */
package kd.bd.mpdm.formplugin.mftorder;

/** Records shared by the production order tests (fastjson text: unquoted keys, single quotes). */
final class MftOrderTestData {
    /**
     * Org 1 has inventory, accounting and QC flags and relations to orgs 2 and 3. Material 21 (M1)
     * is made in BOX, and conversion 15 makes one BOX 12 PCS, so MO-1's qty 2 stores base qty 24.
     * BOM1 is enabled while BOM2 has enable '0', which the copy test relies on. Calendar 91 mixes
     * datetype '1' and '2' entries, and only W1 opens locations, holding L1. MO-1 (1001, entry
     * 1101) and MO-2 (1002, entry 1102) are both in status A in org 1 with transaction product 41.
     */
    static final String ORDERS = "{bos_org:[{id:1,number:'O1',name:'一厂',masterid:1,fisinventory:true,"
            + "fisaccounting:true,fisqc:true},{id:2,number:'O2',name:'委托方',masterid:2},{id:3,number:'O3',masterid:3}],"
            + "bos_org_relation:[{id:5,fromorg:1,fromview:'10',toorg:2,toview:'05'},"
            + "{id:6,fromorg:1,fromview:'15',toorg:3,toview:'06'}],"
            + "bd_measureunits:[{id:11,number:'PCS',precision:0,precisionaccount:'1'},"
            + "{id:12,number:'BOX',precision:2,precisionaccount:'1'}],"
            + "bd_measureunitconv:[{id:15,material:21,srcmuid:12,desmuid:11,numerator:12,denominator:1}],"
            + "bd_material:[{id:21,number:'M1',baseunit:11,isuseauxpty:true},{id:22,number:'M2',baseunit:11},"
            + "{id:23,number:'M3',baseunit:11}],"
            + "bd_materialmftinfo:[{id:31,number:'M1',masterid:21,mftunit:12,departmentorgid:1,isstoragelimit:true,"
            + "rcvinhighlimit:10,rcvinlowlimit:5,ismainproduct:true},{id:32,number:'M2',masterid:22,mftunit:11,"
            + "isjointproduct:true},{id:33,number:'M3',masterid:23,mftunit:11,ismainproduct:true}],"
            + "bd_biztype:[{id:738166303168232448,name:'普通生产'}],"
            + "pdm_bomtype:[{id:51,purpose:'A'},{id:52,purpose:'B'}],"
            + "mpdm_transactproduct:[{id:41,number:'T1',status:'C',enable:'1',createorg:1,isfault:true,"
            + "transactiontype:738166303168232448,bomtypes:[51],stockmaterials:'A',shutdowncontrol:'1'},"
            + "{id:42,number:'T2',name:'无BOM类型',bomtypes:[],stockmaterials:'A'},{id:43,number:'T3',bomtypes:[52]}],"
            + "bd_bomversion:[{id:61,effectdate:'2024-01-01',invaliddate:'2025-01-01'}],"
            + "pdm_mftbom:[{id:71,number:'BOM1',materialid:21,createorg:1,status:'C',enable:'1',type:51,version:61,"
            + "yieldrate:0.9,iscoproduct:true,copentry:[{id:711,copentrymaterial:32,copentryqty:0.5,copentrytype:'10720',"
            + "copentryvaliddate:'2024-01-01',copentryinvaliddate:'2025-01-01'}]},"
            + "{id:72,number:'BOM2',materialid:21,enable:'0',type:51}],"
            + "mpdm_materialplan:[{id:81,masterid:21,createorg:1,status:'C',enable:'1',leadtimetype:'A',"
            + "fixedleadtime:2,yield:0.95}],"
            + "mpdm_calendar:[{id:91,createorg:1,status:'C',enable:'1',dateentry:[{id:901,workdate:'2024-01-05',"
            + "datetype:'1'},{id:902,workdate:'2024-01-06',datetype:'2'},{id:903,workdate:'2024-01-08',datetype:'1'},"
            + "{id:904,workdate:'2024-01-09',datetype:'1'},{id:905,workdate:'2024-01-10',datetype:'1'}]}],"
            + "bd_location:[{id:111,number:'L1'}],"
            + "bd_warehouse:[{id:101,number:'W1',name:'成品仓',createorg:1,status:'C',enable:'1',isopenlocation:true,"
            + "entryentity:[{id:1011,location:111}]},{id:102,number:'W2',name:'辅料仓',createorg:1,status:'C',enable:'1'}],"
            + "pom_mftorder:[{id:1001,billno:'MO-1',billstatus:'A',org:1,transactiontype:41,treeentryentity:[{id:1101,"
            + "seq:1,producttype:'C',material:31,materielmasterid:21,unit:12,baseunit:11,qty:2,baseqty:24,bomid:71,"
            + "expendbomtime:'2024-03-01',planbegintime:'2024-01-06',planendtime:'2024-01-08',"
            + "planpreparetime:'2024-01-09',iscontrolqty:true,rcvinhighlimit:10,rcvinlowlimit:5,warehouse:101}]},"
            + "{id:1002,billno:'MO-2',billstatus:'A',org:1,transactiontype:41,treeentryentity:[{id:1102,seq:1,"
            + "producttype:'C',material:31,bomid:72,planbegintime:'2024-01-08',planendtime:'2024-01-09'}]}]}";

    /**
     * Private, so no instances are made; callers use only the static constant.
     */
    private MftOrderTestData() {
    }
}
