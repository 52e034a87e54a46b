/*
 * Applies a received DbTranRecordset to a database through one Connection held by the instance,
 * and reports the outcome as a TranReport tagged with the sync node id. ImportDb runs three steps
 * in a fixed order: create the target table when a probe query fails, execute the package's SQL
 * list, then import each row. SQL failures are only counted, and they only downgrade an otherwise
 * successful report. The first failing row stops the import, and its report is the one returned.
 */
package com.veltavik.commlib.dbsync;

import com.veltavik.commlib.log.MyLog;
import com.veltavik.commlib.netsync.tranpkg.TranReport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 数据库导入功能，根据数据包的SQL语句及变化记录导入基础数据库
 */
public class DbImp {
    private Connection con;
    private String SyncNodeId;
    /**
     * A null connection is only logged here, though every later step calls methods on it.
     */
    public DbImp(Connection con,String syncNodeId) {
        this.con = con;
        if(con == null)
        {
            MyLog.LogWarningInfo("DbImp","DbImp","数据连接传入为null");
        }

        this.SyncNodeId = syncNodeId;
    }

    /**
     * 根据数据包里的SQL语句来执行SQL操作
     * @param dbrs
     * @return
     */
    private int ExecSqlFromDbTranRecordset(DbTranRecordset dbrs) {
        int i = 0;
        String sql = null;
        Statement stmt = null;
        int err = 0;//错误信息
        // Runs every statement even after failures and returns how many failed; a null recordset
        // or SqlList gives 0, and a failure to create the statement is logged and also gives 0.
        if(dbrs == null || dbrs.SqlList == null)
        {
            return 0;
        }

        MyLog.LogDebugInfo("DbImp","ExecSqlFromDbTranRecordset","dbrs.SqlList.len" + dbrs.SqlList.length);

        //执行sql语句
        try {
            stmt = con.createStatement();

            try{
                for (i = 0; i < dbrs.SqlList.length; i++) {
                    sql = dbrs.SqlList[i];

                    MyLog.LogDebugInfo("DbImp","ExecSqlFromDbTranRecordset","updatesql=" + sql);
                    try {
                        stmt.executeUpdate(sql);
                    }
                    catch (Exception e) {
                        err++;
                        MyLog.LogErrInfo("DbImp", "ExecSqlFromDbTranRecordset",
                                         "sql=" + sql +
                                         "  错误", e);
                    }
                }
            }
            finally{
                  stmt.close();
                  stmt = null;
            }
        }
        catch (Exception e) {
            MyLog.LogErrInfo("DbImp", "ExecSqlFromDbTranRecordset", "执行备份包定义sql语句出错," +
                             e.getMessage(),e);
        }

        return err;
    }

    /**
     * 根据表定义，在不存在的条件下自动创建表
     * @param dbrs
     * @return
     */
    private int CreateTbl(DbTranRecordset dbrs) {
        Statement stmt = null;
        boolean bTblExists;
        ResultSet rs;
        String sql;
        int n = 0;

        if(dbrs == null || dbrs.tblCreateInfo == null)
        {
            return 0;
        }

        try{
            try {
                stmt = con.createStatement();
            }
            catch (Exception e) {
                MyLog.LogErrInfo("DbImp","CreateTbl","创建con.createStatement() 失败，数据库连接可能被非法关闭",e);
            }
            DbTableCreateInfo tc = dbrs.tblCreateInfo;

            // 检测表是否存在
            bTblExists = true;

            // Existence is probed by counting rows: any exception from the query, not only a
            // missing table, marks the table as absent and triggers creation.
            sql = "select count(*) from  " + tc.tblName;
            rs = null;
            try {
                rs = stmt.executeQuery(sql);

                try {
                    if (rs == null) {
                        throw new Exception("表不存在");
                    }
                }
                finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            }
            catch (Exception e) {
                bTblExists = false;
            }
            finally{
                rs = null;
            }

            // 如果表不存在则新建表
            if (!bTblExists) {
                if(tc.CreateTblSql != null)
                {
                    // n becomes 1 once creation is attempted with a non-null SQL list, whether or
                    // not its statements succeed; each failing statement is logged and the rest
                    // still run.
                    n++;
                    for (int j = 0; j < tc.CreateTblSql.length; j++) {
                        try {
                            sql = tc.CreateTblSql[j];
                            stmt.executeUpdate(sql);
                        }
                        catch (Exception e) {
                            MyLog.LogErrInfo("DbImp","Create",tc.tblName + " 执行sql:" +
                               sql + "失败",
                               e);
                        }
                    }
                }
                else
                {
                    MyLog.LogDebugInfo("DbImp","Create",
                                       "Waring:" + tc.tblName +
                                       " 建表sql 为null");
                }
            }
           }
           finally{
            // The statement is null if its creation failed, hence the check; a close failure is
            // logged, not thrown.
            if(stmt != null)
            {
                    try{
                        stmt.close();
                    }
                    catch(Exception e){
                        MyLog.LogErrInfo("DbImp", "CreateTable","stmt.close()失败",e);
                    }
            }
            stmt = null;
        }

        return n;
    }

   /**
    * 导入记录到数据库基础数据库中
    * @param RowList
    */
   private TranReport ImportDbRow(ArrayList RowList) {
       int n;
       TranReport tr;
       tr = new TranReport(SyncNodeId,"OK","","");

        MyLog.LogDebugInfo("根据rowlist生成数据库记录");
        try {
            if (RowList == null) {

                MyLog.LogDebugInfo("RowList==null");
                return tr;
            }

            n = 0;

            if(RowList.size() > 0)
            {
                DbTranRow row0 = (DbTranRow)RowList.get(0);

                MyLog.LogDebugInfo("表＝" + row0.TblName );
            }

            for (int i = 0; i < RowList.size(); i++) {
                try{
                        // Null entries are skipped and not counted in n.
                        if (RowList.get(i) != null) {
                            DbTranRow row = (DbTranRow) RowList.get(i);
                            tr = row.ImpRow(con);

                            // Rows are applied in list order, and the first non-OK report from
                            // ImpRow ends the import and is returned as is.
                            if(!tr.ReportIsOK())
                            {
                                return tr;
                            }
                            n++;

                    }

                }
                catch(Exception e)
                {
                    MyLog.LogErrInfo("DbImp","ImportDbRow","执行导入时候失败",e);
                    // An exception from a row is turned into an ERROR report carrying the
                    // exception, which also stops the import at that row.
                    tr = new TranReport(SyncNodeId,"ERROR",
                                        "导入数据同步失败，可能是表结构不一致，请在JCMS对数据源增加修改任何字段之后使用管理员登陆JCMS后台进行数据同步操作",
                                        e);

                    return tr;
                }
            }

            MyLog.LogDebugInfo("DbImp", "ImportDbRow",
                               "RowList.size()=" + RowList.size() +
                               "\n" +
                               "实际导入数量=" + n);

            // Success returns a fresh OK report rather than the last row's report.
            return new TranReport(SyncNodeId,"OK","","");
        }
        catch (Exception e) {
            MyLog.LogErrInfo("DbImp","ImportDbRow","stmt创建失败或者执行错误",e);
            tr = new TranReport(SyncNodeId,"ERROR",
                                "stmt创建失败或者执行错误，可能是表结构不一致，请在JCMS对数据源增加修改任何字段之后使用管理员登陆JCMS后台进行数据同步操作",
                                e);

            return tr;
        }
    }

    /**
     * 导入数据库操作包到基础数据库
     */
    public TranReport ImportDb(DbTranRecordset dbrs) {

        TranReport tr;

        // Order matters: the table is created first so the SQL list and rows find it, and the SQL
        // list runs before the rows; the CreateTbl count is not used.
        MyLog.LogDebugInfo("开始导入数据");

        // dbrs must be non-null, since toString is called on it before any check.
        MyLog.LogDebugInfo(dbrs.toString());

        // 检测表是否存在，不存在则自动新建表
        CreateTbl(dbrs);
        MyLog.LogDebugInfo("导入创建表结构结束");

        int err = ExecSqlFromDbTranRecordset(dbrs);

        MyLog.LogDebugInfo("导入UPDATESQL结束");

        tr = ImportDbRow(dbrs.RowList);
        // A failing row's report takes precedence; SQL errors only turn an OK row result into
        // ERROR, so 2 failed statements with all rows imported yield an ERROR report naming 2
        // statements.
        if (err > 0 && tr.ReportIsOK()) {
            tr = new TranReport(SyncNodeId,"ERROR","数据包中有" + err + "条sql语句执行出错","");
        }

        MyLog.LogDebugInfo("导入dbrs.RowLis结束");
        MyLog.LogInfo("导入数据结束");
        MyLog.LogDebugInfo("tr=" + tr.toString());

        return tr;
    }

    public static void main(String[] args)  throws Exception{
    }
}
