/* Stand-in for the platform's data-model listener: the model's events, each with an empty default. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public interface IDataModelListener {
    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void afterCopyData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void initImportData(InitImportDataEventArgs e) {
    }

    default void beforeImportData(BeforeImportDataEventArgs e) {
    }

    default void afterImportData(ImportDataEventArgs e) {
    }
}
