/* Stand-in of the ERP platform that loads these plug-ins: the model of a list page: the entity it lists. */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectType;

public interface IListModel {
    DynamicObjectType getDataEntityType();
}
