/* Stand-in for the platform's function type: one function of the formula functions' catalogue. */
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private final String id;
    private final String groupId;
    private final int seq;
    private final String def;
    private final String returnType;
    private final LocaleString name;
    private final LocaleString desc;

    public FunctionType(String id, String groupId, int seq, String def, String returnType, String name, String desc) {
        this.id = id;
        this.groupId = groupId;
        this.seq = seq;
        this.def = def;
        this.returnType = returnType;
        this.name = new LocaleString(name);
        this.desc = new LocaleString(desc);
    }

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getSeq() {
        return seq;
    }

    /** The call's pattern, e.g. "ABS(num)". */
    public String getDef() {
        return def;
    }

    public String getReturnType() {
        return returnType;
    }

    public LocaleString getName() {
        return name;
    }

    /** The description; lines are parted by the two characters backslash and n. */
    public LocaleString getDesc() {
        return desc;
    }
}
