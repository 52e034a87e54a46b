/*
 * Gathers one batch of exported rows, the statements to run before import and the table's create
 * info, and serializes the whole object with Java serialization so it can travel in a package.
 * getRowFields maps each column of the result set's current row to a DbTranField. It picks the
 * type code from the JDBC column type and reads the value in the matching Java form.
 */
package com.veltavik.commlib.dbsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;

/**
 * 数据同步传输的记录集，包括记录列表、sql语句列表和建表信息，序列化后放入NetPkg传输
 */
public class DbTranRecordset implements Serializable {
    private static final long serialVersionUID = 6620913570418L;

    /**
     * 记录列表(DbTranRow)
     */
    public ArrayList RowList = new ArrayList();

    /**
     * 导入前执行的sql语句列表
     */
    public String[] SqlList;

    /**
     * 建表信息
     */
    public DbTableCreateInfo tblCreateInfo;

    /**
     * Returns null for a null recordset; otherwise the bytes are taken only after close, because
     * ObjectOutputStream buffers its data until it is flushed.
     */
    public static byte[] GetObjSerializableArray(DbTranRecordset obj) throws IOException {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream outstm = new ByteArrayOutputStream();//输出流

        ObjectOutputStream out = new ObjectOutputStream(outstm);
        try {
            out.writeObject(obj);
        }
        finally {
            out.close();
        }
        return outstm.toByteArray();
    }

    /**
     * 根据字段类型取得ResultSet当前记录的所有字段
     */
    public DbTranField[] getRowFields(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        // JDBC columns are numbered from 1, so array slot i reads column i + 1.
        DbTranField[] fields = new DbTranField[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            DbTranField fd = new DbTranField();
            fd.FieldName = md.getColumnName(i + 1);
            // Every numeric JDBC type, floating types included, is read as BigDecimal under code
            // 1.
            switch (md.getColumnType(i + 1)) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.NUMERIC:
                case Types.DECIMAL:
                    fd.FieldType = 1;
                    fd.Value = rs.getBigDecimal(i + 1);
                    break;
                // DATE and TIME columns are also read with getTimestamp, so all three travel as
                // Timestamp under code 2.
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    fd.FieldType = 2;
                    fd.Value = rs.getTimestamp(i + 1);
                    break;
                case Types.BLOB:
                    fd.FieldType = 5;
                    fd.Value = rs.getBytes(i + 1);
                    break;
                case Types.CLOB:
                case Types.NCLOB:
                    fd.FieldType = 6;
                    // CLOB text is carried as UTF-8 bytes; a null CLOB leaves Value null, which
                    // getSqlFildValue turns into SQL null.
                    String s = rs.getString(i + 1);
                    if (s != null) {
                        fd.Value = s.getBytes("UTF-8");
                    }
                    break;
                // Any other column type, such as VARCHAR or CHAR, is read as a string under code
                // 3.
                default:
                    fd.FieldType = 3;
                    fd.Value = rs.getString(i + 1);
            }
            fields[i] = fd;
        }
        return fields;
    }
}
