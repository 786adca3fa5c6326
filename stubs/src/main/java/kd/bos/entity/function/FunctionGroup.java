/* Stand-in for the platform's function group: a group of the formula functions' catalogue. */
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private final String id;
    private final LocaleString name;
    private final int seq;
    private final boolean visible;

    public FunctionGroup(String id, String name, int seq, boolean visible) {
        this.id = id;
        this.name = new LocaleString(name);
        this.seq = seq;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isVisible() {
        return visible;
    }
}
