/* Stand-in for the platform's data-entity property interface: the members the plug-ins call. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
