/*
 * Maps one scan history entry to the OrmLite table s2i_show_history. The database assigns id on
 * insert, and every other column is a bean property read and written through its getter and
 * setter. Only id has no accessors, so this class offers no way to read a row's key.
 */
package com.selvara.database.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the scan history list. nanoGridId is the id of the stored decode response; path holds
 * the uploaded image as Base64.
 */
@DatabaseTable(tableName = "s2i_show_history")
public class S2iShowHistoryDto {
    /**
     * generatedId leaves the value 0 until the row is created; OrmLite then writes the new key
     * back into this field.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    @DatabaseField
    private int resultCode;
    @DatabaseField
    private String brandOwnerName;
    @DatabaseField
    private String date;
    @DatabaseField
    private int nanoGridId;
    /**
     * LONG_STRING makes OrmLite store the Base64 image and the detection text as long text rather
     * than a length-limited string column.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String path;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String detectResult;
    @DatabaseField
    private String epicGroup;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getBrandOwnerName() {
        return brandOwnerName;
    }

    public void setBrandOwnerName(String brandOwnerName) {
        this.brandOwnerName = brandOwnerName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getNanoGridId() {
        return nanoGridId;
    }

    public void setNanoGridId(int nanoGridId) {
        this.nanoGridId = nanoGridId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDetectResult() {
        return detectResult;
    }

    public void setDetectResult(String detectResult) {
        this.detectResult = detectResult;
    }

    public String getEpicGroup() {
        return epicGroup;
    }

    public void setEpicGroup(String epicGroup) {
        this.epicGroup = epicGroup;
    }
}
