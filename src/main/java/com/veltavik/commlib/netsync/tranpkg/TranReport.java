/*
 * Carries one node's exchange result: node id, report time, a type string, error text and a stack
 * trace. Reports become bytes through GetObjSerializableArray and are rebuilt with
 * CreateTranReportObjFromSerializableArray. SaveReport inserts each report whose type is not ok as
 * one row into the JCMSSYNCREPORT table and skips ok reports.
 */
package com.veltavik.commlib.netsync.tranpkg;

import com.veltavik.commlib.log.MyLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 结点交换报告
 */
public class TranReport implements Serializable{
    /**
     * All text fields start as empty strings, so a report built with the one-argument constructor
     * has an empty type and is not treated as ok.
     */
    private String SyncNodeId="";
    private String ReportTime="";
    private String ReportTypeStr="";
    private String ErrInfo="";
    private String ErrStackTrace="";

    private static final long serialVersionUID = -8084243724271153338L;
    public TranReport(String syncnodeid){
        SyncNodeId = syncnodeid;
        }

    /**
     * Builds a new SimpleDateFormat on each call and gives 19-character local time text in
     * year-month-day hour:minute:second form.
     */
    private String FormatDate(Date d){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(d);
        }


    private String getNow(){
        return FormatDate(new Date());
        }
    /**
     * Stamps ReportTime with the current time at construction.
     */
    public TranReport(String syncnodeid,String reportType,String errInfo,String errStackTrace){
        SyncNodeId = syncnodeid;
        setErrInfo(errInfo);
        setErrStackTrace(errStackTrace);
        setReportTime(getNow());
        setReportTypeStr(reportType);
        }


    /**
     * Same as the string form, but renders the exception's stack trace into ErrStackTrace.
     */
    public TranReport(String syncnodeid,String reportType,String errInfo,Exception e){
        SyncNodeId = syncnodeid;
        setErrInfo(errInfo);
        setErrStackTrace(e);
        setReportTime(getNow());
        setReportTypeStr(reportType);
        }

    /**
     * Null or empty input returns null; the filter is given only the TranReport class name, since
     * all of its fields are strings.
     */
    public static TranReport CreateTranReportObjFromSerializableArray(byte[] buf) throws IOException,ClassNotFoundException{
        if((buf==null) || (buf.length==0)){
            return null;
            }
        ByteArrayInputStream instm;
        ObjectInputStream in;
        instm = new ByteArrayInputStream(buf);
        in = new TFilterObjectInputStream(instm,new String[]{TranReport.class.getName()});
        try{
            TranReport tr = (TranReport)(in.readObject());
            return tr;
            }
        finally{
            in.close();
            instm.close();
            }
        }
    
    /**
     * Null yields null; closing the ObjectOutputStream before toByteArray flushes its buffered
     * data into outstm.
     */
    public static byte[] GetObjSerializableArray(TranReport obj) throws IOException{
        if(obj==null){
            return null;
            }
        ObjectOutputStream out;
        ByteArrayOutputStream outstm= new ByteArrayOutputStream();//输出流

        out = new ObjectOutputStream(outstm);
        try{
            out.writeObject(obj);
            }
        finally{
            out.close();
            }
        return outstm.toByteArray();
        }
        
    public String getErrInfo() {
        return ErrInfo;
        }

    public void setErrInfo(String errInfo) {
        ErrInfo = errInfo;
        }

    public String getErrStackTrace() {
        return ErrStackTrace;
        }

    public void setErrStackTrace(String errStackTrace) {
        ErrStackTrace = errStackTrace;
        }

    /**
     * A null exception sets an empty trace. Otherwise the trace text plus a trailing newline is
     * stored; if printing fails, the error goes to standard error and ErrStackTrace keeps its
     * previous value.
     */
    public void setErrStackTrace(Exception e) {
        if(e==null){
            ErrStackTrace="";
            return;
            }
        ByteArrayOutputStream out= new ByteArrayOutputStream();//输出流
        String ErrStmStr;

        try{
            // Auto-flush pushes each printed trace line into out, so out.toString sees the full
            // text before the writer is closed.
            PrintWriter pw = new PrintWriter(out,true);
            try{
                e.printStackTrace(pw);
                ErrStmStr = out.toString();

                ErrStmStr = ErrStmStr+"\n";
                }
            finally{
                pw.close();
                pw=null;
                }
            }
            catch (Exception err){
                String s = " 生成写入错误流时候出错,请联系示例公司";
                System.err.println(s);
                err.printStackTrace();
                return;
            }
        finally{
            try{
                out.close();
            } catch (IOException e1){
                e1.printStackTrace();
            }
            out = null;
            }
        ErrStackTrace = ErrStmStr;
        }

    public String getReportTime() {
        return ReportTime;
        }

    public void setReportTime(String reportTime) {
        ReportTime = reportTime;
        }

    public String getReportTypeStr() {
        return ReportTypeStr;
        }

    public void setReportTypeStr(String reportTypeStr) {
        ReportTypeStr = reportTypeStr;
        }

    public String getSyncNodeId() {
        return SyncNodeId;
        }

    public String toString() {
        StringBuffer sb = new StringBuffer("SyncNodeId:");
        sb.append(getSyncNodeId()).append("\n");
        sb.append("ReportTime:").append(getReportTime().toString()).append("\n");
        sb.append("ReportType:").append(ReportTypeStr).append("\n");
        sb.append("ReportErrInfo:").append(getErrInfo()).append("\n");
        sb.append("ErrStackTrace:").append(getErrStackTrace());
        return sb.toString();
        }
    /**
     * Inserts this report as one row. The caller owns the connection and keeps it open, while the
     * statement is closed here; on SQL failure the statement text is logged and the exception
     * rethrown.
     */
    public void SaveReport(Connection con) throws SQLException {
        PreparedStatement stmt;
        String sql="";
        if(this.ReportIsOK()){//报告为ok
            return; //上报结果为ok则不写入報告历史状态表=jcmssyncreport
            }

        sql = "insert into JCMSSYNCREPORT (VC_SYNCNODEID,VC_REPORTTIME,VC_REPORTTYPE ,VC_REPORTERRINFO,VC_ERRSTACKTTRACE ) values ";
        sql=sql+"(?,?,?,?,?)";
        stmt = con.prepareStatement(sql);
        try{
            int n = (ErrStackTrace==null)?0:ErrStackTrace.length();
            // A trace longer than 1000 characters is cut to its first 999, and the field itself
            // changes, so the report keeps the shortened text afterwards; a trace of exactly 1000
            // characters stays whole.
            if(n>1000) ErrStackTrace = ErrStackTrace.substring(0, 999);

            stmt.setString(1, getSyncNodeId());
            stmt.setString(2, getReportTime());
            stmt.setString(3, getReportTypeStr());
            stmt.setString(4, getErrInfo());
            stmt.setString(5, getErrStackTrace());
            stmt.executeUpdate();
            }
        catch (SQLException e){
            String exInfo = "执行sql="+sql+"时候错误";
            MyLog.LogErrInfo("TranReport","SaveReport",exInfo,e);
            throw e;
            }
        finally{
            stmt.close();
            }
        }
    
    /**
     * True only when ReportTypeStr equals ok ignoring case: OK and Ok pass, while null, empty text
     * or ok with surrounding spaces do not.
     */
    public boolean ReportIsOK(){//判断上报结果是否正确
        if (ReportTypeStr==null) return false;
        if(!(ReportTypeStr.toLowerCase().equals("ok"))){
            return false;
            }
        return true;
        }

    }
