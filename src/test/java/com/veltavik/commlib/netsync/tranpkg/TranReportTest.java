/*
 * Checks that a TranReport survives serialization with its node, type, message, time and the
 * exception's stack trace. Reading back must reject a serialized NetPkg, and ReportIsOK must hold
 * only for the type OK in any letter case.
 */
package com.veltavik.commlib.netsync.tranpkg;

import static org.junit.Assert.*;

import java.io.InvalidClassException;
import java.sql.SQLException;

import org.junit.Test;

public class TranReportTest {
    @Test
    public void errorReportReadsBack() throws Exception {
        TranReport tr = new TranReport("node1", "ERROR", "导入失败", new SQLException("boom"));
        TranReport back = TranReport.CreateTranReportObjFromSerializableArray(TranReport.GetObjSerializableArray(tr));
        assertEquals("node1", back.getSyncNodeId());
        assertEquals("ERROR", back.getReportTypeStr());
        assertEquals("导入失败", back.getErrInfo());
        assertEquals(tr.getReportTime(), back.getReportTime());
        // The stack trace is kept as text that starts with the exception's toString.
        assertTrue(back.getErrStackTrace().startsWith("java.sql.SQLException: boom"));
        assertFalse(back.ReportIsOK());

        try {
            TranReport.CreateTranReportObjFromSerializableArray(NetPkg.GetObjSerializableArray(new NetPkg("1")));
            fail("only a report may be read back");
        } catch (InvalidClassException e) {
        }
    }

    @Test
    public void onlyOkInAnyCaseIsOk() {
        assertTrue(new TranReport("n", "ok", "", "").ReportIsOK());
        assertTrue(new TranReport("n", "Ok", "", "").ReportIsOK());
        assertFalse(new TranReport("n", "okay", "", "").ReportIsOK());
        // A report built from a node id alone is not OK.
        assertFalse(new TranReport("n").ReportIsOK());
    }
}
