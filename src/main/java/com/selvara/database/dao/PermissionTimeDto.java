package com.selvara.database.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * When a permission was last asked for or granted (epoch milliseconds), by permission name.
 */
@DatabaseTable(tableName = "s2i_permission_time")
public class PermissionTimeDto {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "permissionName")
    private String permissionName;
    @DatabaseField
    private long time;

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
