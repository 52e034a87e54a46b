/*
 * Holds one column of an exported row (name, type code, index flag and value) and renders the
 * value as an SQL literal for the generated statements.
 */
package com.veltavik.commlib.dbsync;

import java.io.Serializable;

/**
 * 数据同步传输的字段
 */
public class DbTranField implements Serializable {
    private static final long serialVersionUID = 3350871262409L;

    /**
     * 字段名称
     */
    public String FieldName;

    /**
     * 字段类型：1=数字(BigDecimal)，2=日期时间(Timestamp)，3=字符，
     * 5=BLOB(byte[])，6=CLOB(按UTF-8编码的byte[])
     */
    public int FieldType;

    /**
     * 是否索引字段
     */
    public boolean isIndex;

    /**
     * 字段值
     */
    public Object Value;

    /**
     * 取得字段值在sql语句中的写法
     */
    public String getSqlFildValue() {
        // A null value yields SQL null before the type is checked, so a LOB column without content
        // is written as null rather than as an empty LOB.
        if (Value == null) {
            return "null";
        }
        if (FieldType == 1) {
            return Value.toString();
        }
        if (FieldType == 2) {
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form that the JDBC
            // timestamp escape accepts, fractional seconds included.
            return "{ts '" + Value.toString() + "'}";
        }
        //大字段先写入空值，导入时再通过select ... for update写入内容
        if (FieldType == 5) {
            return "empty_blob()";
        }
        if (FieldType == 6) {
            return "empty_clob()";
        }
        // Type 3 and any unknown code become a quoted string with each quote doubled, so it's is
        // written as 'it''s'.
        return "'" + Value.toString().replace("'", "''") + "'";
    }

    public String toString() {
        String s = "FieldName=" + FieldName + "\n";
        s += "FieldType=" + FieldType + "\n";
        s += "isIndex=" + isIndex + "\n";
        s += "Value=" + Value;
        return s;
    }
}
