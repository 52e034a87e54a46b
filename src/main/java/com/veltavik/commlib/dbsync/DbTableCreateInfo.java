/*
 * Serializable carrier of a table's name and the statements that create it, travelling inside a
 * DbTranRecordset.
 */
package com.veltavik.commlib.dbsync;

import java.io.Serializable;

/**
 * 建表信息，导入时目标表不存在则执行CreateTblSql建表
 */
public class DbTableCreateInfo implements Serializable {
    private static final long serialVersionUID = 4127730982316L;

    /**
     * 表名称
     */
    public String tblName;

    /**
     * 建表sql语句列表
     */
    public String[] CreateTblSql;
}
