/* Stand-in for the platform's data reader: references of stand-in objects load on first read, so nothing is to fill. */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
