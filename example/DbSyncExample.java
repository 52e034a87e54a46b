/*
 * Runs one sync round between two in-memory databases. It creates and fills a NEWS table in the
 * source, exports the query result to package files with DbExp, and reads each file back into a
 * NetPkg. It then deserializes the DbTranRecordset held in the package's first stream and imports
 * it into the target with DbImp. Afterwards it prints the target rows and the last import report,
 * creates the report table from a classpath script and hands the report to SaveReport. Finally it
 * closes both connections and removes the package files and their temporary folder.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.veltavik.commlib.FileTools;
import com.veltavik.commlib.dbsync.DbExp;
import com.veltavik.commlib.dbsync.DbImp;
import com.veltavik.commlib.dbsync.DbTableCreateInfo;
import com.veltavik.commlib.dbsync.DbTranRecordset;
import com.veltavik.commlib.netsync.tranpkg.NetPkg;
import com.veltavik.commlib.netsync.tranpkg.TranReport;

/**
 * 数据同步示例：两个Oracle模式的H2内存库代替两个结点的Oracle数据库，
 * 源库导出为.pkg文件，读回后导入目标库，打印结果和同步报告
 */
public class DbSyncExample {
    public static void main(String[] args) throws Exception {
        // Each name in the in-memory URL opens a separate database, so source and target share no
        // tables, and each database exists only while its connection is open.
        Connection source = DriverManager.getConnection("jdbc:h2:mem:source;MODE=Oracle");
        Connection target = DriverManager.getConnection("jdbc:h2:mem:target;MODE=Oracle");
        String createSql = "create table NEWS (ID number(10), TITLE varchar2(100), PUBDATE date)";

        // 1. 源库建表并写入几条记录
        Statement stmt = source.createStatement();
        stmt.execute(createSql);
        stmt.execute("insert into NEWS values (1, '第一条', {ts '2026-12-01 08:00:00'})");
        // The doubled quote is SQL's escape for one quote, and row 3 has a null title, so the run
        // exercises quote escaping and null values.
        stmt.execute("insert into NEWS values (2, 'it''s the second', {ts '2026-12-02 09:30:00'})");
        stmt.execute("insert into NEWS values (3, null, {ts '2026-12-03 10:45:00'})");
        stmt.close();

        // 2. 导出为.pkg文件
        DbTableCreateInfo info = new DbTableCreateInfo();
        info.tblName = "NEWS";
        // The target starts without a NEWS table, so the import needs this same create statement
        // to build it there.
        info.CreateTblSql = new String[] {createSql};
        // Statements the importer runs before the rows; this one clears rows with ID above 100.
        String[] SqlList = {"delete from NEWS where ID > 100"};
        File tmpPath = Files.createTempDirectory("commlib").toFile();
        // Returns the paths of the written package files; ID is named as the index field that
        // identifies each row.
        String[] fls = new DbExp().ExportDbToFiles(source, tmpPath.getPath(), "select * from NEWS", "NEWS",
                new String[] {"ID"}, SqlList, info);

        // 3. 读回每个包并导入目标库
        TranReport tr = null;
        for (int i = 0; i < fls.length; i++) {
            System.out.println("pkg=" + fls[i]);
            // The serialized recordset sits in stream 0 of each package, so it is unwrapped in two
            // steps: file bytes to NetPkg, then stream bytes to the object.
            NetPkg pkg = NetPkg.CreateNetStreamObjFromSerializableArray(FileTools.ReadFile(fls[i]));
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(pkg.getStream(0).toByteArray()));
            DbTranRecordset dbrs = (DbTranRecordset) in.readObject();
            in.close();
            // A new importer is made per package and tr is overwritten each time, so only the
            // report of the last package is printed and saved.
            tr = new DbImp(target, "node1").ImportDb(dbrs);
        }

        // 4. 打印目标库的记录和同步报告，报告不是OK时写入报告表
        stmt = target.createStatement();
        ResultSet rs = stmt.executeQuery("select ID, TITLE, PUBDATE from NEWS order by ID");
        while (rs.next()) {
            System.out.println(rs.getInt(1) + " | " + rs.getString(2) + " | " + rs.getTimestamp(3));
        }
        System.out.println(tr);
        // Converting the resource URL to a File works only while the script is a plain file on
        // disk rather than an entry inside a jar.
        File schema = new File(TranReport.class.getResource("/jcmssyncreport.sql").toURI());
        stmt.execute(new String(FileTools.ReadFile(schema), "UTF-8"));
        tr.SaveReport(target);
        stmt.close();
        source.close();
        target.close();
        // The files go first because File.delete removes only an empty folder.
        for (int i = 0; i < fls.length; i++) {
            FileTools.DeleteFile(fls[i]);
        }
        tmpPath.delete();
    }
}
