/*
 * Checks DbExp against an in-memory database with one table T holding number, text, date, BLOB,
 * CLOB and a second text column. The cases check how Exp types each column and marks index fields,
 * and that a row's generated query, delete and insert statements round-trip the row. They also
 * check how ExportDbToFiles splits rows into package files by row count and by LOB size, and that
 * only the first package carries the pre-import statements. ReadPkg follows the reading path: file
 * bytes to NetPkg, then stream 0 to a DbTranRecordset.
 */
package com.veltavik.commlib.dbsync;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.veltavik.commlib.FileTools;
import com.veltavik.commlib.netsync.tranpkg.NetPkg;

public class DbExpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection con;
    private Statement stmt;

    @Before
    public void open() throws Exception {
        // H2 in Oracle mode stands in for the Oracle server
        con = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
        stmt = con.createStatement();
        stmt.execute("create table T (ID number(10), TXT varchar2(50), DT date, B blob, CL clob, NL varchar2(10))");
    }

    @After
    public void close() throws Exception {
        con.close();
    }

    /**
     * Inserts ID, TXT and B for IDs from through to inclusive; a LobSize of 0 leaves B null,
     * otherwise B gets that many zero bytes.
     */
    private void insertRows(int from, int to, int LobSize) throws Exception {
        PreparedStatement ps = con.prepareStatement("insert into T (ID, TXT, B) values (?, ?, ?)");
        for (int i = from; i <= to; i++) {
            ps.setInt(1, i);
            ps.setString(2, "row" + i);
            ps.setBytes(3, LobSize == 0 ? null : new byte[LobSize]);
            ps.executeUpdate();
        }
        ps.close();
    }

    private static DbTranRecordset ReadPkg(String FileName) throws Exception {
        NetPkg pkg = NetPkg.CreateNetStreamObjFromSerializableArray(FileTools.ReadFile(FileName));
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(pkg.getStream(0).toByteArray()));
        try {
            return (DbTranRecordset) in.readObject();
        } finally {
            in.close();
        }
    }

    @Test
    public void expTypesFieldsAndMarksIndex() throws Exception {
        stmt.execute("insert into T values (1, 'it''s', {ts '2020-01-02 03:04:05'}, X'0102', '长文本', null)");
        // The index field is passed in lower case as id, yet column ID gets marked, so the match
        // ignores case.
        DbTranRecordset dbrs = new DbExp().Exp(con, "select * from T", "T", new String[] {"id"});
        assertEquals(1, dbrs.RowList.size());
        DbTranField[] f = ((DbTranRow) dbrs.RowList.get(0)).Fields;

        // Expected codes in column order: ID number 1, TXT text 3, DT date 2, B blob 5, CL clob 6,
        // NL text 3.
        int[] types = {1, 3, 2, 5, 6, 3};
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i].FieldName, types[i], f[i].FieldType);
            assertEquals(f[i].FieldName, i == 0, f[i].isIndex);
        }
        assertEquals(new BigDecimal(1), f[0].Value);
        assertEquals("it's", f[1].Value);
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), f[2].Value);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) f[3].Value);
        assertArrayEquals("长文本".getBytes("UTF-8"), (byte[]) f[4].Value);
        // NL was inserted as null and must export with a null value.
        assertNull(f[5].Value);
    }

    @Test
    public void rowSqlDeletesAndInsertsTheSameRow() throws Exception {
        // The .5 fraction checks that fractional seconds survive the timestamp literal used by the
        // insert statement.
        stmt.execute("insert into T (ID, TXT, DT) values (1, 'it''s', {ts '2020-01-02 03:04:05.5'})");
        String sql = "select ID, TXT, DT, NL from T";
        DbTranRow row = (DbTranRow) new DbExp().Exp(con, sql, "T", new String[] {"ID"}).RowList.get(0);

        // Each generated statement must hit exactly the exported row, so deleting and then
        // reinserting it leaves one equal row.
        ResultSet rs = stmt.executeQuery(row.getQuerySql());
        assertTrue(rs.next());
        assertEquals(1, stmt.executeUpdate(row.getRowDelSql()));
        assertEquals(1, stmt.executeUpdate(row.getInsertSql()));

        // A second export, with no index fields, reads back the values so they can be compared
        // field by field.
        DbTranRow back = (DbTranRow) new DbExp().Exp(con, sql, "T", null).RowList.get(0);
        for (int i = 0; i < row.Fields.length; i++) {
            assertEquals(row.Fields[i].Value, back.Fields[i].Value);
        }
    }

    @Test
    public void exportSplitsAt1000Rows() throws Exception {
        // 1001 rows must split into packages of 1000 and 1, which shows the row limit per package.
        insertRows(1, 1001, 0);
        String[] SqlList = {"delete from T where ID > 2000"};
        DbTableCreateInfo info = new DbTableCreateInfo();
        info.tblName = "T";
        String[] fls = new DbExp().ExportDbToFiles(con, tmp.getRoot().getPath(), "select * from T order by ID", "T",
                new String[] {"ID"}, SqlList, info);

        assertEquals(2, fls.length);
        DbTranRecordset first = ReadPkg(fls[0]);
        DbTranRecordset second = ReadPkg(fls[1]);
        assertArrayEquals(SqlList, first.SqlList);
        assertEquals("T", first.tblCreateInfo.tblName);
        // Only the first package carries the pre-import statements; the second has none.
        assertNull(second.SqlList);
        assertEquals(1000, first.RowList.size());
        assertEquals(1, second.RowList.size());
    }

    @Test
    public void exportSplitsAt2MBOfLobDataAndCountsRowsPerPackage() throws Exception {
        // Rows 1 and 2 carry 1 MiB of BLOB each, which closes the first package after 2 rows. The
        // 999 rows that follow stay in one package only because the row count starts over in each
        // package.
        insertRows(1, 2, 1024 * 1024);
        insertRows(3, 1001, 0);
        String[] fls = new DbExp().ExportDbToFiles(con, tmp.getRoot().getPath(), "select * from T order by ID", "T",
                new String[] {"ID"}, null, null);

        assertEquals(2, fls.length);
        assertEquals(2, ReadPkg(fls[0]).RowList.size());
        assertEquals(999, ReadPkg(fls[1]).RowList.size());
    }

    @Test
    public void exportWithoutQueryHoldsSqlListAndCreateInfoOnly() throws Exception {
        String[] SqlList = {"delete from T"};
        DbTableCreateInfo info = new DbTableCreateInfo();
        info.tblName = "T";
        info.CreateTblSql = new String[] {"create table T (ID number(10))"};
        // An empty query exports no rows, yet it still writes one package holding the statements
        // and create info.
        String[] fls = new DbExp().ExportDbToFiles(con, tmp.getRoot().getPath(), "", "T", null, SqlList, info);

        assertEquals(1, fls.length);
        DbTranRecordset dbrs = ReadPkg(fls[0]);
        assertArrayEquals(SqlList, dbrs.SqlList);
        assertArrayEquals(info.CreateTblSql, dbrs.tblCreateInfo.CreateTblSql);
        assertEquals(0, dbrs.RowList.size());
    }
}
