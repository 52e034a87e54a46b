/*
 * Exports query results as DbTranRecordset objects, each row marked as an update with its index
 * columns flagged, either returned in memory or written as serialized NetPkg package files in a
 * temporary directory. ExportDbToFiles streams a query and cuts packages by row count and by the
 * summed size of stream fields. It attaches the SQL list and table-creation info only to rows
 * gathered before the first file is written. Each file comes from DbTranRecordset2PkgFile, which
 * wraps the serialized recordset in a NetPkg under a unique time-based name. The Connection
 * overload of Exp opens and closes its own statement and result set around the ResultSet overload.
 */
package com.veltavik.commlib.dbsync;

import com.veltavik.commlib.FileTools;
import com.veltavik.commlib.log.MyLog;
import com.veltavik.commlib.netsync.tranpkg.NetPkg;
import com.veltavik.commlib.netsync.tranpkg.TStreamRecord;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DbExp {

    /**
     * 数据库导出功能类，不用连接，直接利用ResultSet导出
     * @return DbTranRecordset
     * @throws SQLException
     */
    public DbTranRecordset Exp(ResultSet rs, String TableName, String[] IndexFieldName) throws SQLException {
        // Reads rs from its current position to the end without closing it, so the caller owns rs;
        // a null rs logs a warning and returns null, and an empty rs gives a recordset with no
        // rows.
        DbTranRecordset dbrs = null;
        DbTranRow row = null;
        int i = 0;

        if (rs == null) {
            MyLog.LogWarningInfo("传入rs=null ");
            return null;
    }

        dbrs = new DbTranRecordset();
        while (rs.next()) {
            try {
                row = new DbTranRow("数据同步");
                row.TblName = TableName;
                row.OperateType = DbTranRow.OperateType_Update;
                // Any failure while reading a row's fields is rethrown as SQLException, ending the
                // export with no partial result.
                row.Fields = dbrs.getRowFields(rs);
            }
            catch (Exception e) {
                MyLog.LogErrInfo("DbExp", "NetExp", "取得row出错", e);
                throw new SQLException("取得row出错", e);
            }

            //处理索引字段信息
            if (IndexFieldName != null) {
                // Index names match case-insensitively, so "ID" in IndexFieldName flags a column
                // named "id"; names not found in the row are ignored.
                for (i = 0; i < row.Fields.length; i++) {
                    for (int j = 0; j < IndexFieldName.length; j++) {
                        if (row.Fields[i].FieldName.toLowerCase().equals(IndexFieldName[j].toLowerCase())) {
                            row.Fields[i].isIndex = true;
                        }
                    }
                }
            }
            dbrs.RowList.add(row);
        }

        return dbrs;
    }

    /**
     * 数据库导出功能
     * @param con Connection
     * @param sql String
     * @return DbTranRecordset
     */
    public DbTranRecordset Exp(Connection con, String sql, String TableName, String[] IndexFieldName) throws SQLException {
        DbTranRecordset dbrs = null;

        if (con == null)
        {
          throw new SQLException("传入数据库连接是null");
        }
        // The result set and statement are closed in reverse order of opening, even when Exp
        // throws.
        Statement stmt = con.createStatement();
        try{
                ResultSet rs = stmt.executeQuery(sql);
                try{
                    dbrs = Exp(rs, TableName, IndexFieldName);
                }finally{
                    rs.close();
                    rs = null;
                }
        }
        finally{
            stmt.close();
            stmt = null;
        }

        return dbrs;
    }


    private String DbTranRecordset2PkgFile(DbTranRecordset dbrs,String FilePath)throws IOException
    {
        byte[] buf;
        // The recordset is serialized and stored in a new package as entry "1.dbrs" of type
        // StmType_DBRecord, and the package is serialized again to give the file bytes.
        buf = DbTranRecordset.GetObjSerializableArray(dbrs);

        String s = new String(buf);
        MyLog.LogDebugInfo("GetObjSerializableArray,base64code=" + s);

        //建立一个数据包，把它序列化，生成文件，打包成文件。
        NetPkg pkg = new NetPkg(NetPkg.CreateId());

        pkg.AddFile(buf, "1.dbrs", true, "", TStreamRecord.StmType_DBRecord);

        buf = null;
        buf = NetPkg.GetObjSerializableArray(pkg);

        String FileName = FileTools.getTmpFileName("pkg");
        File f;
        File path = new File(FilePath);
        // Missing directories are created, and a failure to create them is reported as
        // IOException.
        if(path.exists() == false)
        {
            if(path.mkdirs() == false)
            {
                throw new IOException("建立目录：" + FilePath + "失败！");
            }
        }

        f = new File(FilePath,FileName);
        while (f.exists()) { //同一毫秒内生成的文件名相同，重新取名，以免覆盖前一个包
            f = new File(FilePath,FileTools.getTmpFileName("pkg"));
        }

        FileTools.WriteFile(f, buf);

        // Returns the absolute path, so callers can find the package regardless of the working
        // directory.
        return f.getAbsolutePath();
    }

    /**
     * 输出sql到文件，如果大字段数据超过2M或记录数达到1000则自动分割文件
     * @return String[]
     * @throws SQLException
     * @throws IOException
     */
    public String[] ExportDbToFiles(Connection con,String tmpPath,String sql, String TableName, String[] IndexFieldName, String[] SqlList,DbTableCreateInfo createtblinfo) throws SQLException,IOException
    {
        String[] fls =null;
        // Two limits cut the output: a package closes once its rows' stream-field sizes sum to
        // 2097152 or more, or once it holds 1000 rows, whichever comes first.
        int MaxClobSize = 1024*1024*2; //2M
        long CurrClobSize = 0;
        int MaxPkgRowCount = 1000 ; //每打包为dbrs的记录数

        DbTranRecordset dbrs = null;
        DbTranRow row = null;
        ResultSet rs = null;

        int n = 0,i = 0;
        ArrayList ls = new ArrayList();

        MyLog.LogDebugInfo("tmpPath=" + tmpPath);

        //如果sql不为空则从数据库直接取得，否则只打包SqlList和建表信息
        if (sql == null || sql.equals("")) {
            // With no query, a single package carries only SqlList and createtblinfo, so the
            // result has exactly one file.
            dbrs = new DbTranRecordset();
            dbrs.SqlList = SqlList;
            dbrs.tblCreateInfo = createtblinfo;
            String FileName = DbTranRecordset2PkgFile(dbrs,tmpPath);
            ls.add(FileName);
        }
        else {
            if (con == null) {
            throw new SQLException("传入数据库连接是null");
        }

        Statement stmt = con.createStatement();

        try {
            rs = stmt.executeQuery(sql);

            try {
                while (rs.next()) {

                    if (dbrs == null) {
                        dbrs = new DbTranRecordset();
                    }

                    // SqlList and table info are set only while no file has been written yet, so
                    // packages after the first carry neither.
                    if (ls.size() == 0) {
                        dbrs.SqlList = SqlList;
                        dbrs.tblCreateInfo = createtblinfo;
                    }

                    // n counts the rows in the current package and CurrClobSize their summed
                    // stream-field size; both are reset whenever a package is written.
                    n++;

                    try {
                        row = new DbTranRow("数据同步");
                        row.TblName = TableName;
                        row.OperateType = DbTranRow.OperateType_Update;
                        row.Fields = dbrs.getRowFields(rs);

                        CurrClobSize += row.getAllStmFieldSumSize();
                    }
                    catch (Exception e) {
                        MyLog.LogErrInfo("DbExp", "NetExp", "取得row出错", e);
                        throw new SQLException("取得row出错", e);
                    }

                    //处理索引字段信息
                    if (IndexFieldName != null && row.Fields != null) {
                        for (i = 0; i < row.Fields.length; i++) {
                            for (int j = 0; j < IndexFieldName.length; j++) {
                                if (row.Fields[i].FieldName.toLowerCase().equals(IndexFieldName[j].toLowerCase())) {
                                    row.Fields[i].isIndex = true;
                                }
                            }
                        }
                    }
                    dbrs.RowList.add(row);

                     //如果大数据量则生成一个文件
                    if(CurrClobSize >= MaxClobSize)
                    {
                        // Resetting n here as well keeps the row-count branch below from packaging
                        // the now-null dbrs when both limits trip on the same row.
                        CurrClobSize = 0;
                        n = 0;

                        String FileName = DbTranRecordset2PkgFile(dbrs,tmpPath);
                        ls.add(FileName);
                        dbrs = null;
                    }

                    //如果记录数足够打成一个包了，打包之
                    if(n >= MaxPkgRowCount)
                    {
                        // For example, 2500 small rows give packages of 1000, 1000 and 500 rows,
                        // the last one written by the tail step after the loop.
                        n = 0;
                        String FileName = DbTranRecordset2PkgFile(dbrs,tmpPath);
                        ls.add(FileName);
                        dbrs = null;
                    }

                    row = null;
                }

                //处理结尾
                if (dbrs != null) {
                    // Writes any rows left after the loop; if the query returned no rows, dbrs
                    // stays null and no file is produced, so the result is an empty array and
                    // SqlList and createtblinfo are not exported.
                    String FileName = DbTranRecordset2PkgFile(dbrs, tmpPath);
                    ls.add(FileName);
                    dbrs = null;
                }

            }
            finally
            {
                rs.close();
                rs = null;
            }
        }
        finally
        {
            stmt.close();
            stmt = null;
        }

    }

        // Copies the collected absolute paths in the order the packages were written.
        fls = new String[ls.size()];
        for (i = 0; i < ls.size(); i++) {
            String s = (String) ls.get(i);
            fls[i] = s;

        }

        return fls;
    }

    public static void main(String[] args) throws Exception {
    }
}
