/*
 * DbTranRow carries one table row between sync nodes as a serializable object: a table name, an
 * operation code and an array of DbTranField. It builds delete, insert and locating-select SQL
 * from that array, using the fields marked isIndex as the key. ImpRow applies the row to a JDBC
 * Connection in a manual transaction. It deletes by key, inserts and commits, then re-selects the
 * row with "for update" and streams the BLOB (type 5) and CLOB (type 6) values into it before a
 * second commit. The statement is closed and auto-commit is restored in a finally block.
 */
package com.veltavik.commlib.dbsync;

import com.veltavik.commlib.FileTools;
import com.veltavik.commlib.log.MyLog;
import com.veltavik.commlib.netsync.tranpkg.TranReport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.sql.CLOB;

/**
 * 通过网络数据同步所传输的数据库类，可供网络数据同步系统序列化传输
 */
public class DbTranRow implements Serializable{

	/**
	 * Sender and receiver must agree on this value for Java deserialization of a transferred row
	 * to succeed.
	 */
	private static final long serialVersionUID = 901234537916L;
	
	/*操作类型_只增模式,对应OperateType的值*/
	public static final int OperateType_InsertOnly=0;
	/*操作类型_增删模式,对应OperateType的值*/
	public static final int OperateType_Update=1;
	/*操作类型_只删模式,对应OperateType的值*/
	public static final int OperateType_Delete=2;
	
	/**
	 * 表名称
	 */
	public String TblName;
	
	/**
	 * 操作类型(使用以OperateType_开头的常量来确定)
	 */
	public int OperateType;
	
	/**
	 * 表的字段列表
	 */
	public DbTranField[] Fields;
		
	/**
	 * 构造函数,syncNodeId当前未使用
	 */
	public DbTranRow(String syncNodeId){
	}	
	
	/**
	 * 输出表名、操作类型和各字段信息
	 */
	public String toString(){
		// Each field's own toString is followed by a separator line; a null Fields array prints a
		// count of 0 and then "Fields=null".
		String strLog="TblName="+this.TblName+"\n";
		strLog+="OperateType"+this.OperateType+"\n";
		strLog+="Fields.count=";
		if(this.Fields!=null){
			strLog+=this.Fields.length+"\n";
			for(int i=0;i<this.Fields.length;i++){
				strLog+=this.Fields[i].toString()+"\n----------------------\n";
			}
		}else{
			strLog+="0\n";
			strLog+="Fields=null";
		}
		return strLog;
	}
	
	/**
	 * 获取当前行的所有二进制流字段(类型5、6)的数据总长度
	 * */
	public long getAllStmFieldSumSize(){
		// Sums the byte[] lengths of type 5 and 6 fields; a null value adds nothing. A 100-byte
		// BLOB plus a 20-byte CLOB gives 120. Fields must already be set, since it is read without
		// a null check.
		long bytesize=0;
		for(int i=0;i<this.Fields.length;i++){
			if((this.Fields[i].FieldType==5)||(this.Fields[i].FieldType==6)){
				if(this.Fields[i].Value!=null){
					bytesize+=((byte[])this.Fields[i].Value).length;
				}
			}
		}
		return bytesize;
	}
	
	/**
	 * 获取二进制流字段(Blob/Clob)的下标列表,没有时返回null
	 */
	public int[] getBlobFieldIndex(){
		// Positions are collected in field order, so types {3,5,1,6} yield {1,3}.
		ArrayList<Integer> IndexList=new ArrayList<Integer>();
		if((this.Fields == null)||(this.Fields.length==0)){
			return null;
		}
		for(int i=0;i<this.Fields.length;i++){
			if((this.Fields[i].FieldType==5)||(this.Fields[i].FieldType==6)){
				IndexList.add(new Integer(i));
			}
		}
		// Returns null rather than an empty array, so callers test for both null and zero length.
		if(IndexList.size()==0)return null;//如果没有二进制流字段
		int[] BlobIdxs=new int[IndexList.size()];
		for(int i=0;i<IndexList.size();i++){
			BlobIdxs[i]=IndexList.get(i).intValue();
		}
		return BlobIdxs;
	}
	/**
	 * 获取所有索引字段的下标列表
	 */	
	public int[] getIndexFieldName(){
		// Returns null only when Fields is null; when no field has isIndex set, the result is an
		// empty array.
		if(this.Fields == null)return null;
		int i;
		ArrayList<Integer> IndexList = new ArrayList<Integer>();
		for(i=0;i<this.Fields.length;i++){
			if(this.Fields[i].isIndex){
				IndexList.add(new Integer(i));
			}
		}
		int[] idxidxs=new int[IndexList.size()];
		for(i=0;i<idxidxs.length;i++){
			idxidxs[i]=IndexList.get(i).intValue();
		}
		return idxidxs;
	}
	
	/**
	 * 获取定位当前记录的查询语句,没有索引字段时按所有非二进制流字段匹配
	 */
	public String getQuerySql(){
		// With key fields, each name=value pair is joined by " and ", e.g. "select * from tblInfo
		// where field2=<value>". Values come from DbTranField.getSqlFildValue, which decides
		// quoting.
		int[] idxlist=getIndexFieldName();
		String strqrysql= "select * from "+ this.TblName +" where ";
		int i;
		// With no key fields, the row is matched on every non-stream field instead, skipping types
		// 5 and 6.
		if((idxlist==null)||(idxlist.length==0)){
			boolean havefd=false;
			for(i=0;i<this.Fields.length;i++){
				if((this.Fields[i].FieldType==5)||(this.Fields[i].FieldType==6))continue;
				if(!havefd){
					strqrysql+=this.Fields[i].FieldName+"="+this.Fields[i].getSqlFildValue();
					havefd=true;
				}else{
					strqrysql+=" and "+this.Fields[i].FieldName+"="+this.Fields[i].getSqlFildValue();
				}
			}
			return strqrysql;			
		}
		strqrysql+=this.Fields[idxlist[0]].FieldName +"="+this.Fields[idxlist[0]].getSqlFildValue();
		for(i=1;i<idxlist.length;i++){
			strqrysql+=" and "+this.Fields[idxlist[i]].FieldName +"="+this.Fields[idxlist[i]].getSqlFildValue();
		}
		return strqrysql; 
	}
	
	/**
	 * 根据索引字段生成从表中删除这条记录的sql语句,没有索引字段时返回空串
	 */
	public String getRowDelSql(){
		int[] IndexList = getIndexFieldName();
		// An empty string tells ImpRow to skip the delete and go straight to the insert.
		if((IndexList == null)||(IndexList.length==0)){
			MyLog.LogDebugInfo("IndexList=null");
			return "";
		}
		if(this.Fields == null){
			MyLog.LogDebugInfo("fields=null");
			return "";
		}
		String strSql = "delete from "+this.TblName+" where ";
		strSql +=this.Fields[IndexList[0]].FieldName+"="+this.Fields[IndexList[0]].getSqlFildValue();
		for(int i=1;i<IndexList.length;i++){
			strSql+=" and "+this.Fields[IndexList[i]].FieldName +"="+this.Fields[IndexList[i]].getSqlFildValue();
		}
		MyLog.LogDebugInfo("del sql="+strSql);
		return strSql;
	}

	/**
	 * 根据当前字段列表拼出插入语句
	 */
	public String getInsertSql(){
		if((this.Fields==null)||(this.Fields.length==0))return "";
		// Column names and values are emitted in the same field order, so value i lines up with
		// column i. The sample in main gives "insert into tblInfo(field1,field2) values (v1,v2)".
		String strSql="insert into "+this.TblName+"(";
		strSql+=this.Fields[0].FieldName;
		for(int i=1;i<this.Fields.length;i++){
			strSql+=","+this.Fields[i].FieldName;
		}
		strSql+=") values (";
		strSql+=this.Fields[0].getSqlFildValue();
		for(int i=1;i<this.Fields.length;i++){
			strSql+=","+this.Fields[i].getSqlFildValue();
		}
		strSql+=")";
		MyLog.LogDebugInfo("insert sql="+strSql);
		return strSql;
	}
	
	/**
	 * 把当前记录导入到数据库中
	 */
	public TranReport ImpRow(Connection con){
		Statement stmt = null;
		String execsql="";//记录当前执行的语句,以便出错时知道哪条语句出现了问题
		try{
			// Auto-commit is turned off first so the delete and insert commit or roll back
			// together. If this fails, an ERROR report returns before any statement is created.
			con.setAutoCommit(false);
		}catch(SQLException ex){
			MyLog.LogErrInfo("DbImp", "ImpRow", "setAutoCommit失败，无法设置为手动提交，可能数据库不支持", ex);
			TranReport tr = new TranReport("数据导入","ERROR","setAutoCommit失败，无法设置为手动提交，可能数据库不支持", ex);
			return tr;
		}
		// The report starts as OK, and each failing branch below replaces it.
		TranReport tr = new TranReport("数据导入","OK","","");
		try{
			try{
				stmt = con.createStatement();
			}catch(SQLException ex){
				MyLog.LogErrInfo("DbImp", "ImpRow", "建立statement失败，可能数据库正在关闭", ex);
				tr = new TranReport("数据导入","ERROR","关闭statement失败，可能数据库正在关闭", ex);
				return tr;
			}
			try{
				MyLog.LogDebugInfo("rowinfo="+this.toString());
				//先删除已有记录
				execsql = this.getRowDelSql();
				if((execsql==null)||(execsql.equals(""))){
					MyLog.LogWarningInfo("数据导出时候无法正确生成数据库删除语句，可能由于主键没有指定");
				}
				if((execsql!=null)&&(!execsql.equals("")))stmt.executeUpdate(execsql);
				//再插入记录
				execsql = this.getInsertSql();
				if((execsql==null)||(execsql.equals(""))){
					MyLog.LogWarningInfo("数据导出时候无法正确生成数据库添加语句，可能由于记录不完整");
				}
				if((execsql!=null)&&(!execsql.equals("")))stmt.executeUpdate(execsql);
				// This commit makes the plain columns permanent before any stream field is
				// written, so a later stream failure leaves the inserted row in place.
				con.commit();
			}catch(SQLException e){
				// execsql still holds whichever statement failed, delete or insert, so the log and
				// report name it.
				MyLog.LogErrInfo("DbTranRow", "ImpRow","执行时候出错，当前sql="+execsql, e);
				tr = new TranReport("数据导入","ERROR","执行时候出错，当前sql="+execsql+"，可能是两边库不一致",e);
				try{
					con.rollback();
				}catch(SQLException ee){
					MyLog.LogErrInfo("DbTranRow", "ImpRow","执行RollBack时候出错，当前sql="+execsql, ee);
					tr = new TranReport("数据导入","ERROR","执行时候出错，当前sql="+execsql+"，可能是两边库不一致",e);
				}
				return tr;			
			}
			
			//如果有二进制流字段,再通过锁定查询出的记录单独写入这些字段
			int[] BlobIdxs=this.getBlobFieldIndex();
			if((BlobIdxs!=null)&&(BlobIdxs.length>0)){
				execsql= this.getQuerySql();
				execsql += " for update";	//上锁
				try{
					ResultSet rslt = stmt.executeQuery(execsql);
					try{												
						// If no row matches, nothing is written, no second commit happens and the
						// report stays OK.
						if(rslt.next()){
							for(int i=0;i<BlobIdxs.length;i++){
								DbTranField fd=this.Fields[BlobIdxs[i]];
								if(fd.FieldType==5){
                                    Blob blob = rslt.getBlob(fd.FieldName);
                                    WriteBlobField((byte[])fd.Value,blob);
                                }
								if(fd.FieldType==6){
                                    // The JDBC Clob is cast to Oracle's CLOB class, so this path
                                    // needs the Oracle driver; a null CLOB column is logged and
                                    // skipped.
                                    CLOB clob = (CLOB)rslt.getClob(fd.FieldName);
                                    if(clob==null){
                                        MyLog.LogDebugInfo("clob fieldname"+fd.FieldName+"=null");
                                    }else{
                                        MyLog.LogDebugInfo("WriteClobField");
                                    	WriteClobField((byte[])fd.Value,clob);
                                    }
                                }
							}
							// The second commit persists the stream writes and releases the row
							// lock.
							con.commit();
						}
					}finally{
						rslt.close();
                        rslt = null;
					}
				}catch(Exception e){
					// The catch takes any Exception, including cast and stream I/O errors, and
					// reports it with the select statement.
					MyLog.LogErrInfo("DbTranRow", "ImpRow","执行blob/clob导入时候出错，当前sql="+execsql, e);
					tr = new TranReport("数据导入","ERROR","执行blob/clob导入时候失败，可能是表结构不一致，请在JCMS对数据源增加修改任何字段之后使用管理员登陆JCMS后台进行数据同步操作,当前sql="+execsql,e);
					return tr;
				}				
			}
		}finally{
			// A return inside this finally overrides whatever report the try block was returning,
			// so a close or auto-commit failure wins.
			try{
				if(stmt != null)stmt.close();
			}catch(SQLException ex){
				MyLog.LogErrInfo("DbImp", "ImpRow", "关闭statement失败，可能数据库正在关闭", ex);
				tr = new TranReport("数据导入","ERROR","关闭statement失败，可能数据库正在关闭", ex);
				return tr;
			}
            stmt = null;			
			try{
				con.setAutoCommit(true);
			}catch(SQLException ex1){
				MyLog.LogErrInfo("DbImp", "ImpRow", "设置重新打开自动提交失败", ex1);
				tr = new TranReport("数据导入","ERROR","设置重新打开自动提交失败", ex1);
				return tr;
			}
		}
		return tr;
	}
	
	/**
	 * 将二进制ＢＬＯＢ流写数据库
	 */
	public void WriteBlobField(byte[] buf,Blob blob) throws Exception{
        // JDBC LOB positions start at 1, so writing begins at the first byte; the stream is closed
        // even if write fails.
        OutputStream outstm = blob.setBinaryStream(1);
        try{
        	outstm.write(buf);
        	outstm.flush();
        }finally{
        	outstm.close();
        }        
	}
	
	/**
	 * A null buffer is logged and the CLOB is left unchanged. When a log path is set, the raw
	 * bytes are first written via FileTools to WriteClobField_ClobStm.stm in that directory, which
	 * lets the bytes be compared with what lands in the database.
	 */
	public void WriteClobField(byte[] buf,CLOB clob) throws Exception{
        if(buf == null){
            MyLog.LogWarningInfo("DbTranRow", "WriteClobField","写入buf=null");
            return;
        }
        MyLog.LogDebugInfo("DbTranRow", "WriteClobField","buf.len="+buf.length);
        
        if((MyLog.LogFilePath!=null)&&(!MyLog.LogFilePath.equals(""))){
        	File f = new File(MyLog.LogFilePath);
        	f = new File(f,"WriteClobField_ClobStm.stm");
        	FileTools.WriteFile(f, buf);
        }
           	
        //按UTF-8解码后写入CLOB,如果出现乱码,需要检查这里的编码
        BufferedWriter writer = new BufferedWriter(clob.getCharacterOutputStream());
        try{
            // The bytes are decoded as UTF-8 and written as characters, so a sender using another
            // encoding would produce garbled text.
            String s = new String(buf, "UTF-8");
            writer.write(s);
            writer.flush();
        }finally{
        	writer.close();
        }                
    }

	/**
	 * main builds a two-field row with field2 as the key and only logs its toString; it never
	 * touches a database.
	 */
	public static void main(String[] args) throws Exception{
		DbTranRow row = new DbTranRow("aa");
		row.TblName="tblInfo";
		row.OperateType=OperateType_Update;
		row.Fields = new DbTranField[2];
		row.Fields[0]=new DbTranField();
		row.Fields[0].FieldName="field1";
		row.Fields[0].FieldType=3;
		row.Fields[0].isIndex=false;
		row.Fields[0].Value="夜半清醒的烛火 不忍苛责我";
		row.Fields[1]=new DbTranField();
		row.Fields[1].FieldName="field2";
		row.Fields[1].FieldType=3;
		row.Fields[1].isIndex=true;
		row.Fields[1].Value="我今天的主boououououooiuo要注意力全放在了考试分数";
		MyLog.LogDebugInfo(row.toString());
	}
}
