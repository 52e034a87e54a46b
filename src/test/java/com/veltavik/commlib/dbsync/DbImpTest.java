/*
 * Checks DbImp importing into a second in-memory database. An import must create a missing table,
 * run the pre-import statements and replace rows instead of duplicating them. A row the target
 * cannot take must yield an ERROR report naming the failed insert, and saving must keep that
 * report. A BLOB must be written from its first byte. The query helper joins the first column of
 * every result row, with semicolons between them.
 */
package com.veltavik.commlib.dbsync;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltavik.commlib.FileTools;
import com.veltavik.commlib.netsync.tranpkg.TranReport;

public class DbImpTest {
    private Connection src;
    private Connection target;

    @Before
    public void open() throws Exception {
        // two H2 databases in Oracle mode stand in for two nodes' Oracle servers
        src = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
        target = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
    }

    @After
    public void close() throws Exception {
        src.close();
        target.close();
    }

    /**
     * Collects column 1 of each row, each followed by a semicolon; for example, rows 1a and 2b
     * give 1a;2b;.
     */
    private static String query(Connection con, String sql) throws Exception {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        String s = "";
        while (rs.next()) {
            s += rs.getString(1) + ";";
        }
        stmt.close();
        return s;
    }

    @Test
    public void importCreatesTableRunsSqlListAndReplacesRows() throws Exception {
        src.createStatement().execute("create table T (ID number(10), TXT varchar2(20))");
        src.createStatement().execute("insert into T values (1, 'a'), (2, 'b')");
        DbTranRecordset dbrs = new DbExp().Exp(src, "select * from T", "T", new String[] {"ID"});
        dbrs.SqlList = new String[] {"delete from T where ID = 9"};
        dbrs.tblCreateInfo = new DbTableCreateInfo();
        dbrs.tblCreateInfo.tblName = "T";
        dbrs.tblCreateInfo.CreateTblSql = new String[] {"create table T (ID number(10), TXT varchar2(20))"};

        // The target has no table T, so this import succeeds only by using the create statements
        // in tblCreateInfo.
        assertTrue(new DbImp(target, "node1").ImportDb(dbrs).ReportIsOK());
        assertEquals("1a;2b;", query(target, "select ID || TXT from T order by ID"));

        // Row 9 exists only in the target; the second import must remove it through SqlList and
        // replace rows 1 and 2 without duplicating them.
        target.createStatement().execute("insert into T values (9, 'z')");
        assertTrue(new DbImp(target, "node1").ImportDb(dbrs).ReportIsOK());
        assertEquals("1a;2b;", query(target, "select ID || TXT from T order by ID"));
    }

    @Test
    public void rowThatCannotBeInsertedGivesErrorReportThatIsSaved() throws Exception {
        src.createStatement().execute("create table T (ID number(10), TXT varchar2(20), EXTRA varchar2(20))");
        src.createStatement().execute("insert into T values (1, 'a', 'x')");
        // The target lacks column EXTRA, so the generated insert fails.
        target.createStatement().execute("create table T (ID number(10), TXT varchar2(20))");
        DbTranRecordset dbrs = new DbExp().Exp(src, "select * from T", "T", new String[] {"ID"});

        TranReport tr = new DbImp(target, "node1").ImportDb(dbrs);
        assertEquals("ERROR", tr.getReportTypeStr());
        assertTrue(tr.getErrInfo().contains("insert into T"));

        File schema = new File(DbImpTest.class.getResource("/jcmssyncreport.sql").toURI());
        // The report table is created from the classpath script before any report is saved.
        target.createStatement().execute(new String(FileTools.ReadFile(schema), "UTF-8"));
        tr.SaveReport(target);
        // Saving an OK report adds no row, so only the ERROR report is found.
        new TranReport("node1", "OK", "", "").SaveReport(target);
        assertEquals("ERROR;", query(target, "select VC_REPORTTYPE from JCMSSYNCREPORT"));
    }

    @Test
    public void blobFieldIsWrittenFromTheStart() throws Exception {
        Blob blob = target.createBlob();
        // The three bytes must appear at position 1, the first position in JDBC's 1-based BLOB
        // numbering.
        new DbTranRow("node1").WriteBlobField(new byte[] {1, 2, 3}, blob);
        assertArrayEquals(new byte[] {1, 2, 3}, blob.getBytes(1, 3));
    }
}
