package com.veltavik.commlib.dbsync;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DbExpTest {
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

    @Test
    public void expTypesFieldsAndMarksIndex() throws Exception {
        stmt.execute("insert into T values (1, 'it''s', {ts '2020-01-02 03:04:05'}, X'0102', '长文本', null)");
        DbTranRecordset dbrs = new DbExp().Exp(con, "select * from T", "T", new String[] {"id"});
        assertEquals(1, dbrs.RowList.size());
        DbTranField[] f = ((DbTranRow) dbrs.RowList.get(0)).Fields;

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
        assertNull(f[5].Value);
    }

    @Test
    public void rowSqlDeletesAndInsertsTheSameRow() throws Exception {
        stmt.execute("insert into T (ID, TXT, DT) values (1, 'it''s', {ts '2020-01-02 03:04:05.5'})");
        String sql = "select ID, TXT, DT, NL from T";
        DbTranRow row = (DbTranRow) new DbExp().Exp(con, sql, "T", new String[] {"ID"}).RowList.get(0);

        ResultSet rs = stmt.executeQuery(row.getQuerySql());
        assertTrue(rs.next());
        assertEquals(1, stmt.executeUpdate(row.getRowDelSql()));
        assertEquals(1, stmt.executeUpdate(row.getInsertSql()));

        DbTranRow back = (DbTranRow) new DbExp().Exp(con, sql, "T", null).RowList.get(0);
        for (int i = 0; i < row.Fields.length; i++) {
            assertEquals(row.Fields[i].Value, back.Fields[i].Value);
        }
    }
}
