/*
 * A static logger that echoes each message to the console and, once LogFilePath is set, appends it
 * to two day-named files: an error file and, only when bLogDebugInfo is true, a full file. Public
 * methods build a tagged, timestamped text and pass it to the synchronized Append methods, which
 * get their stream from getLogFileStream. That method keeps two cached streams and the date of the
 * last request as shared static state. It closes both streams when the day changes, and it deletes
 * and recreates a file whose size exceeds LogFileMaxSize.
 */
package com.veltavik.commlib.log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

public class MyLog {	
	/**
	 * Gates debug, info and full-file output; when false, AppendFullLogStm returns at once, so
	 * only the error file is ever written.
	 */
	public static boolean bLogDebugInfo=false;
	/**
	 * Directory for both log files; null or empty turns off all file writing, leaving console
	 * output only.
	 */
	public static String LogFilePath=null;
	//单个日志文件最大长度，50MByte
	public static long LogFileMaxSize=1024*1024*50;
	
	/**
	 * Append-mode streams reused across calls until the day changes or a size-based truncation
	 * replaces them.
	 */
	private static FileOutputStream ErrLogStm=null;
	private static FileOutputStream FullLogStm=null;
	
	/**
	 * Time of the last stream request, compared with the current time to detect that midnight has
	 * passed.
	 */
	private static Date LastUpdateLogFileDate=null;

	/**
	 * Compares calendar year, month and day in the default time zone, so 23:59 and 00:01 the next
	 * morning count as different days.
	 */
	private static boolean IsSameDay(Date d1,Date d2){
		Calendar c1=Calendar.getInstance();
		c1.setTime(d1);
		int y1=c1.get(Calendar.YEAR);
		int m1=c1.get(Calendar.MONTH);
		int day1=c1.get(Calendar.DAY_OF_MONTH);
		
		Calendar c2=Calendar.getInstance();
		c2.setTime(d2);
		int y2=c2.get(Calendar.YEAR);
		int m2=c2.get(Calendar.MONTH);
		int day2=c2.get(Calendar.DAY_OF_MONTH);
		
		if (y1==y2 && m1==m2 && day1==day2) return true;
		return false;	
	}
	//0=ERR
	//1=FULL
	private static FileOutputStream getLogFileStream(int LogType){	
		// LogType 0 selects the error stream and 1 the full stream; any other value leaves stm
		// null, so the size check fails and null is returned.
		FileOutputStream stm=null;
		Date now=new Date(); //当前时间
		long StmSize=0;
		
		//判断日期，日期不同关闭日志流
		if (LastUpdateLogFileDate!=null && !IsSameDay(now,LastUpdateLogFileDate)){
			//日期变换了，先关闭所有的文件流，然后再判断是否需要创建文件流
			try {
				if (ErrLogStm!=null){
					ErrLogStm.close();
					ErrLogStm=null;
				}
				if (FullLogStm!=null){
					FullLogStm.close();
					FullLogStm=null;
				}
			} catch (Exception e1) {
				System.out.println("关闭日志文件流时候出错！");
			}
		}
		
		if (LogType==0){//错误日志
			if (ErrLogStm==null){			
				// The name comes from GetLogFileName, giving year-month-day.err.log inside
				// LogFilePath.
				String LogFileName=new StringBuffer(GetLogFileName()).append(".err").append(".log").toString();
				try{
					File f=new File(LogFilePath,LogFileName);
					ErrLogStm=new FileOutputStream(f,true);
					stm=ErrLogStm;
				} catch(Exception e){
					System.out.println(new StringBuffer("在").append(LogFilePath).append("创建").append(LogFileName).append("失败,请检查磁盘是否已经空间不足或者没有写入权限").toString());
					e.printStackTrace();
					ErrLogStm=null;
					return null;
				} 			
			} else stm=ErrLogStm;	
		}			
		if (LogType==1){//全部日志
			if (FullLogStm==null){			
				String LogFileName=new StringBuffer(GetLogFileName()).append(".full").append(".log").toString();			
				try{
					File f=new File(LogFilePath);
					f=new File(f,LogFileName);
					FullLogStm=new FileOutputStream(f,true);
					stm=FullLogStm;
				} catch(Exception e){
					System.out.println(new StringBuffer("在").append(LogFilePath).append("创建").append(LogFileName).append("失败,请检查磁盘是否已经空间不足或者没有写入权限").toString());
					e.printStackTrace();
					FullLogStm=null;
					return null;
				} 			
			} else stm=FullLogStm;	
		}
		//判断日志长度
		try {
			// The channel size is the whole file length, including text appended by earlier runs,
			// because the stream was opened in append mode.
			StmSize=stm.getChannel().size();
		} catch (Exception e1) {
			System.out.println("取得日志文件长度失败");
			e1.printStackTrace();
		}
		// With the default limit of 1024*1024*50 = 52428800 bytes, a file of 52428801 bytes is
		// truncated on the next request, and the pending message goes into the fresh file.
		if (StmSize>LogFileMaxSize){
			String s=new StringBuffer("当前日志长度为").append(StmSize).append("，超过设定单个日志文件最大长度，日志将被截断").toString();
			System.out.println(s);
			//关闭日志文件
			try {
				stm.close();
			} catch (Exception e1) {
				System.out.println("关闭日志文件失败");
				e1.printStackTrace();
			}
			stm=null;
			
			//截断日志文件
			String LogFileName;
			if (LogType==0) LogFileName=new StringBuffer(GetLogFileName()).append(".err").append(".log").toString();
			else LogFileName=new StringBuffer(GetLogFileName()).append(".full").append(".log").toString();			
			File f=new File(LogFilePath);
			f=new File(f, LogFileName);
			
			//删除日志文件，然后再重建
			try {
				// A failed delete is only reported; the stream below then reopens the old file in
				// append mode, so its content is kept.
				if (!f.delete()) System.out.println(new StringBuffer("删除日志文件：").append(f.getAbsolutePath()).append(" 失败").toString());	
			} catch (Exception e) {
				System.out.println(new StringBuffer("删除日志文件：").append(f.getAbsolutePath()).append(" 失败").toString());
				e.printStackTrace();
			}
			
			//重建日志文件
			try {
				f.createNewFile();
				stm=new FileOutputStream(f,true);
				// Stores the new stream in the matching cache field so that later calls reuse it.
				if (LogType==0) ErrLogStm=stm; else FullLogStm=stm;
			} catch (Exception e) {
				System.out.println(new StringBuffer("重建日志文件：").append(f.getAbsolutePath()).append(" 失败").toString());
				e.printStackTrace();
			}						
		}
		// Only reached when a stream was obtained or recreated; the early returns on open failure
		// leave the stamp unchanged.
		LastUpdateLogFileDate=now;
		return stm;
	}
	/**
	 * Both Append methods are static synchronized and so share the class lock, which keeps
	 * rotation and writes from several threads from interleaving.
	 */
	private synchronized static void AppendErrLogStm(String LogTxt){
		String crlf="\n";
		if (LogFilePath==null || LogFilePath.equals("")) return;			
		FileOutputStream stm=getLogFileStream(0);
		if (stm!=null)
			try {
				// getBytes uses the platform default charset, and each entry ends with a single
				// line feed.
				stm.write(LogTxt.getBytes());
				stm.write(crlf.getBytes());
			} catch (Exception e) {
				System.out.println(new StringBuffer("写入").append(LogFilePath).append("下错误日志失败，请检查磁盘是否已经空间不足或者没有写入权限").toString());
				e.printStackTrace();
				return;
			} 					
	}
	private synchronized static void AppendFullLogStm(String LogTxt){
		String crlf="\n";
		if (!bLogDebugInfo) return;
		if (LogFilePath==null || LogFilePath.equals("")) return;			
		FileOutputStream stm=getLogFileStream(1);
		try {
			stm.write(LogTxt.getBytes());
			stm.write(crlf.getBytes());
		} catch (Exception e) {
			System.out.println(new StringBuffer("写入").append(LogFilePath).append("下日志失败,请检查磁盘是否已经空间不足或者没有写入权限").toString());
			e.printStackTrace();
			return;
		}
	}
	/**
	 * Reads the stream as text in the default charset and prints the first line twice, once with
	 * the line= prefix and once in the loop; the finally block closes the reader even on error.
	 */
	public static void LogInputStream(InputStream instm) throws IOException{
	    BufferedReader br = new BufferedReader(new InputStreamReader(instm));  
	    
	    try {
	    	String line = br.readLine();
	    	System.out.println(new StringBuffer("line=").append(line).toString());
	        
	        while (line != null){  
	            System.out.println(line);  
	            line = br.readLine();
	        }
	    } finally{
	        br.close();  	
	    }
	}
	public static String GetLogFileName(){		
		Calendar c=Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; no zero padding is added, so a
		// single-digit month or day stays one digit in the file name.
		String s=new StringBuffer().append(c.get(Calendar.YEAR)).append("-").append(c.get(Calendar.MONTH)+1).append("-").append(c.get(Calendar.DAY_OF_MONTH)).toString();
		return s;
	}
	public static String getNow(){
		Calendar c=Calendar.getInstance();
		// Same date format plus hour, minute and second, also without padding.
		String s=new StringBuffer().append(c.get(Calendar.YEAR)).append("-").append(c.get(Calendar.MONTH)+1).append("-").append(c.get(Calendar.DAY_OF_MONTH)).append(" ").append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":").append(c.get(Calendar.SECOND)).toString();
		return s;
	}
	public static void LogDebugInfo(String objName,String Func,String LogTxt){
		if (bLogDebugInfo){
			String s=new StringBuffer("[DEBUG] ").append(getNow()).append(" ").append(objName).append(".").append(Func).append("\n").append(LogTxt).toString();
			System.out.println(s);
			AppendFullLogStm(s);
		}
	}
	public static void LogDebugInfo(String LogTxt){
		if (bLogDebugInfo){
			String s=new StringBuffer("[DEBUG] ").append(getNow()).append("    ").append(LogTxt).toString();
			System.out.println(s);
			AppendFullLogStm(s);
		}
	}
	public static void LogErrInfo(String objName,String Func,String ErrInfoTxt,Exception e){
		String s="";
		String ErrStmStr="";
		// The timestamped text replaces the parameter and is reused as the second line of the file
		// entry.
		ErrInfoTxt=new StringBuffer(getNow()).append("     info=").append(ErrInfoTxt).toString();
		System.err.println(ErrInfoTxt);		
		s=new StringBuffer("[ERROR]     ").append(getNow()).append(" ").append(objName).append(".").append(Func).append("\n").append(ErrInfoTxt).append("\n").toString();
		if (e!=null)
			try{
				// Renders the stack trace in memory through an autoflushing PrintWriter, then
				// converts it to a string with the default charset.
				ByteArrayOutputStream out=new ByteArrayOutputStream();
	            try{
	            	PrintWriter pw=new PrintWriter(out,true);  
	                try{
	                	e.printStackTrace(pw);  
	                	ErrStmStr=new StringBuffer(out.toString()).append("\n").toString();
	                } finally{
	                 	pw.close();
	                 	pw=null;
	                }
	            }  finally{
	            	out.close();
	            	out=null;
	            }
	    	}catch(Exception err){
	    		s="致命错误:MyLog.LogErrInfo 生成写入错误流时候出错,请联系示例科技";
	    		System.err.println(s);
	    		err.printStackTrace();
	    		return;
	    	}     
	    // The stack trace text is added only in debug mode; otherwise the error file gets just the
	    // header and message, and stderr shows only the info line.
	    if (bLogDebugInfo){
	    	s=new StringBuffer(s).append(ErrStmStr).toString();
	    	System.err.println(s);
	    	AppendErrLogStm(s);
	    	AppendFullLogStm(s);
	    }else{
	    	AppendErrLogStm(s);
	    } 	    
	}
	public static void LogWarningInfo(String LogTxt){
		String s=new StringBuffer("[WARN]").append(" ").append(getNow()).append("     ").append(LogTxt).toString();
		System.err.println(s);
		// When a path is set, warnings always reach the error file; they reach the full file only
		// in debug mode.
		AppendErrLogStm(s);
		AppendFullLogStm(s);
	}
	public static void LogWarningInfo(String objName,String Func,String LogTxt){
		// Puts the caller's object and function on the first line, then delegates, so the [WARN]
		// tag and time are added once.
		String s=new StringBuffer(objName).append(".").append(Func).append("\n").append(LogTxt).toString();
		LogWarningInfo(s);
	}
	
	public static void LogInfo(String logmsg){
		System.out.println(logmsg);
		//调试模式下同时写入完整日志
		if (bLogDebugInfo){
			String s=new StringBuffer("[INFO]     ").append(getNow()).append("  ").append(logmsg).toString();
			AppendFullLogStm(s);
		}
	}
	
	public MyLog() {
	}

	/**
	 * Turns on debug, sets a directory, calls each level once, then writes 500000 long warnings so
	 * that the files grow past the size limit and get truncated.
	 */
	public static void main(String[] args) {
		bLogDebugInfo=true;
		LogFilePath="D:\\temp\\log";
		LogDebugInfo("debuginfo");
		LogDebugInfo("obj","func","debuginfo");
		LogInfo("今天我，寒夜里看雪飘过，怀着冷却了的心窝飘远方");
		LogWarningInfo("警报警报，红色警报，作战连线完成");
		
		try {
			throw new Exception("最近在打魔兽世界");
		} catch (Exception e) {
			LogErrInfo("MyLog","main","测试错误而已",e);
			String s="路由器里面有那个把帐号和密码提供给路由器的功能路由器里面有那个把帐号和密码提供给路由器的功能";
			for (int i=0;i<500000;i++){
				LogWarningInfo(s);
			}
			LogInfo("测试完成！");
		} 
				
	}

}
