/*
 * Bundles files, delete requests and other byte streams into one serializable exchange package.
 * Callers add records with AddFile or AddFileToDelList. Each record becomes a TStreamRecord in
 * StmList and may be gzip-compressed, depending on its extension. GetObjSerializableArray turns
 * the whole package into bytes, and CreateNetStreamObjFromSerializableArray rebuilds it on the
 * other side. The receiver then walks the records by index with getListLength and getStreamRecord,
 * and getStream or getFile restores the uncompressed bytes, with getFile writing them under a root
 * directory. CreateId hands out ids that stay distinct within one running JVM.
 */
package com.veltavik.commlib.netsync.tranpkg;

import com.veltavik.commlib.FileTools;
import com.veltavik.commlib.log.MyLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NetPkg implements Serializable { //结点交换包
    /**
     * Chunk size that getStream uses when inflating; it is a non-static, non-transient field, so
     * it is serialized with each package.
     */
    private int BufSize = 4096; //缓冲区大小
    /**
     * Holds the TStreamRecord entries in insertion order; the indexes passed to getStreamRecord,
     * getStream and getFile refer to this order, and the list is serialized with the package.
     */
    private ArrayList StmList = new ArrayList();
    /*
        NoZipExtList在打包通讯包的时候用来决定 打包的文件是否需要压缩,下列扩展名的文件不进行压缩
    */
    public static String[] NoZipExtList={
        "zip",
        "rar",
        "tar",
        "cab",
        "z",
        "7zip",
        "jpg",
        "gif",
        "png",
        "jpeg",
        "rm",
        "ram",
        "mp3",
        "mp4",
        "mpeg",
        "mpg",
        "mov",
        "avi",
        "divx"
    };
    private static final long serialVersionUID = 78963861L;
    public String ID;
    public String[] CMD;
    public String MSG;
    /**
     * Last id returned by CreateId; it is static, so all packages in the JVM share it and it is
     * not part of a serialized package.
     */
    private static long LastId = 0;
    /**
     * Synchronized so that two threads never read and bump LastId at the same time.
     */
    public static synchronized String CreateId(){//创建运行唯一的id
        Date d = new Date();
        // Example: if LastId is 1000 and the clock reads 1000, the id becomes 1001; if the clock
        // reads 1500, it becomes 1500, so successive ids only increase.
        LastId = Math.max(LastId+1,d.getTime()); //同一毫秒内再取时顺延，以免重复
        return String.valueOf(LastId);
    }
    
    /**
     * Queues a delete instruction: the record carries only a name and a save path, with no bytes
     * and no compression, so getStream on it yields an empty stream after logging a warning.
     */
    public void AddFileToDelList(String AFileName,String ASavePath){
        TStreamRecord stmrec = new TStreamRecord(AFileName,false,ASavePath,TStreamRecord.StmType_DELFILE,null);
        StmList.add(stmrec);
    }
    
    /**
     * Returns false when the lowercased extension equals an entry of NoZipExtList and true for any
     * other extension, including none; the comparison is exact, so the list entries must stay
     * lowercase.
     */
    public static boolean IsNeedZip(String AFileName){
        String s = FileTools.ExtractFileExt(AFileName).toLowerCase();
        for(int i=0;i<NoZipExtList.length;i++){
            if(s.equals(NoZipExtList[i])){
                return false;
                }
            }
        return true;
    }
    
    /**
     * Null in gives null out. The ObjectOutputStream is closed before toByteArray so that its
     * buffered data reaches outstm; reading the buffer earlier could return an incomplete stream.
     */
    public static byte[] GetObjSerializableArray(NetPkg obj) throws IOException{
        if(obj==null){
            return null;
            }
        ByteArrayOutputStream outstm= new ByteArrayOutputStream();//输出流

        ObjectOutputStream out = new ObjectOutputStream(outstm);
        try{
            out.writeObject(obj);
            }
        finally{
            out.close();
            }
        return outstm.toByteArray();
        }
    
    /**
     * Inverse of GetObjSerializableArray; null or zero-length input returns null instead of
     * throwing.
     */
    public static NetPkg CreateNetStreamObjFromSerializableArray(byte[] buf) throws IOException,ClassNotFoundException{
        if((buf==null) || (buf.length==0)){
            return null;
            }
        ByteArrayInputStream instm = new ByteArrayInputStream(buf);
        // TFilterObjectInputStream is given the names of the classes a package's object graph is
        // built from: the package, its records, the list, dates, string arrays and byte arrays.
        ObjectInputStream in  = new TFilterObjectInputStream(instm,new String[]{NetPkg.class.getName(),TStreamRecord.class.getName(),
            "java.util.ArrayList","java.util.Date","[Ljava.lang.String;","[B"});
          
        try{
            NetPkg ns = (NetPkg)(in.readObject());
            return ns;
            }
        finally{
            in.close();
            }
        }
    
    public NetPkg(String ID){
        this.ID=ID;
        }
    
    /**
     * Stores buf as a new record, gzip-compressing it first when isZip is true; the record's IsZip
     * flag later tells getStream whether to inflate.
     */
    public void AddFile(byte[] buf,String AFileName,boolean isZip,String ASavePath,int AStmType) throws IOException{
        ByteArrayOutputStream out= new ByteArrayOutputStream();//输出流

        if (isZip){//对流进行压缩
            GZIPOutputStream zip = new GZIPOutputStream(out);
            try{
                zip.write(buf);
                }
            finally{
                // Closing the gzip stream writes its trailer, which must happen before toByteArray
                // or the stored data could not be inflated.
                zip.close();
                out.close();
                }

            buf = out.toByteArray();
            zip=null;
            }

        TStreamRecord stmrec = new TStreamRecord(AFileName,isZip,ASavePath,AStmType,buf);
        StmList.add(stmrec);
        }
    
    /**
     * Same as the five-argument AddFile, but passes strFileName to the record, which uses it as
     * the stored name when it is not blank.
     */
    public void AddFile(byte[] buf,String AFileName,boolean isZip,String ASavePath,int AStmType,String strFileName) throws IOException{
        ByteArrayOutputStream out= new ByteArrayOutputStream();//输出流

        if (isZip){//对流进行压缩
            GZIPOutputStream zip = new GZIPOutputStream(out);
            try{
                zip.write(buf);
                }
            finally{
                zip.close();
                out.close();
                }

            buf = out.toByteArray();
            zip=null;
            }

        TStreamRecord stmrec = new TStreamRecord(AFileName,isZip,ASavePath,AStmType,buf,strFileName);
        StmList.add(stmrec);
        }
    
    
    /**
     * Reads a whole file from disk and adds it, compressing it unless its extension is in
     * NoZipExtList; a path that is missing or is a directory adds nothing and returns silently.
     * Example: a .jpg is stored as-is, while a .txt is gzipped.
     */
    public void AddFile(String AFileName,String ASavePath,int AStmType) throws Exception{
        boolean bZip=false;
        byte[] buf;
        File f=new File(AFileName);
        if (!(f.exists()&&f.isFile())){
            f=null;
            return;
            }
        buf=FileTools.ReadFile(AFileName);
        bZip=NetPkg.IsNeedZip(AFileName);
        try{
            AddFile(buf,AFileName,bZip,ASavePath,AStmType);
            }
        finally{
            buf=null;
            }        
        }

    /**
     * Returns silently when the path does not exist; otherwise it reads the file and adds it, with
     * strFileName as the stored name when that is not blank.
     */
    public void AddFile(String AFileName,String ASavePath,int AStmType,String strFileName) throws Exception{
        boolean bZip=false;
        byte[] buf;
        File f=new File(AFileName);
        if (!f.exists()){
            f=null;
            return;
            }
        buf=FileTools.ReadFile(AFileName);
        bZip=NetPkg.IsNeedZip(AFileName);
        try{
            AddFile(buf,AFileName,bZip,ASavePath,AStmType,strFileName);
            }
        finally{
            buf=null;
            }        
        }
    
    public int getListLength(){
        return StmList.size();
        }


    public TStreamRecord getStreamRecord(int index){
        TStreamRecord tsm=(TStreamRecord)StmList.get(index);
        return tsm;
        }


    
    /**
     * Returns a new stream holding the record's original bytes: compressed records are inflated in
     * BufSize chunks until read returns -1, and other records are copied directly. Closing a
     * ByteArrayOutputStream has no effect, so callers can still call toByteArray on the result.
     */
    public ByteArrayOutputStream getStream(int index) throws IOException{
        TStreamRecord stmrec = getStreamRecord(index);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf;
        int n;
        if(stmrec.IsZip){
            ByteArrayInputStream instm = new ByteArrayInputStream(stmrec.ByteArray);
            GZIPInputStream zip = new GZIPInputStream(instm);
            buf = new byte[BufSize];
            try{
                n = zip.read(buf);
                while(n>-1){
                    out.write(buf,0,n);
                    n = zip.read(buf);
                    }
                }
            finally{
                zip.close();
                out.close();
                zip=null;
                }
            }
        else{
            try{
                if(stmrec.ByteArray != null){
                    out.write(stmrec.ByteArray);
                    }
                else{
                    // A null payload, as in delete records, leaves the returned stream empty.
                    MyLog.LogWarningInfo("TNetStream","getStream",stmrec.StmName+" 的内容为null,文件没有生成");
                    }
                }
            finally{
                out.close();
                }
            }
        return out;
        }
    /**
     * Joins root, save path and file name, skipping a root or save path that is null or empty, and
     * returns the absolute path. Example: root r, save path s and name a.txt give the absolute
     * form of r/s/a.txt; with both empty, a.txt is resolved against the working directory.
     */
    public String GetFullSaveFileName(String ARootPath,String ASavePath,String AFileName){
        File f=null,p=null;
        if ((ARootPath!=null)&&(!ARootPath.equals(""))){
            p=new File(ARootPath);
            }
        if ((ASavePath!=null)&&(!ASavePath.equals(""))){
            if (p!=null){
                p = new File(p,ASavePath);
                }
            else{
                p=new File(ASavePath);
                }
            }
        if (p!=null){
            f=new File(p,AFileName);
            }
        else{
            f=new File(AFileName);
            }
        return f.getAbsolutePath();
        }

    /**
     * Directory part of GetFullSaveFileName, as FileTools.ExtractFilePath returns it.
     */
    public String GetSaveFilePath(String ARootPath,String ASavePath,String AFileName){
        String f=null;
        f = this.GetFullSaveFileName(ARootPath,ASavePath,AFileName);
        return FileTools.ExtractFilePath(f);
        }


    /**
     * Writes the record at index to disk and returns that record. The directory comes from
     * ARootPath plus the record's SavePath; the name is AFileName, or the record's StmName when
     * AFileName is null or empty.
     */
    public TStreamRecord getFile(int index,String ARootPath,String AFileName) throws IOException{
        
        String path = null;
        TStreamRecord sr = getStreamRecord(index);

        if ((AFileName == null)||(AFileName.equals(""))){
             AFileName = sr.StmName;
             }
        path = GetSaveFilePath(ARootPath,sr.SavePath,AFileName);
        File p = new File(path);
        MyLog.LogDebugInfo("TNetStream","getfile", "path="+path);
        MyLog.LogDebugInfo("TNetStream","getfile","ARootPath="+ARootPath);
        MyLog.LogDebugInfo("TNetStream","getfile","sr.SavePath="+sr.SavePath);
        MyLog.LogDebugInfo("TNetStream","getfile","AFileName="+AFileName);
        // When a root is given, the canonical target must lie strictly under the canonical root,
        // so a SavePath or name whose .. segments lead outside it raises IOException before any
        // directory is created.
        if ((ARootPath!=null)&&(!ARootPath.equals(""))&&!new File(p,AFileName).getCanonicalPath().startsWith(new File(ARootPath).getCanonicalPath()+File.separator)){
            throw new IOException("文件"+AFileName+"的保存路径不在根目录"+ARootPath+"之下");
            }
        if (!p.exists()){
            p.mkdirs();
            }
        File f = new File(p,AFileName);
        FileOutputStream fw = new FileOutputStream(f);
        try{
            // Overwrites any existing file with the decoded content from getStream.
            fw.write(getStream(index).toByteArray());
            fw.flush();
            }
        finally{
            fw.close();
            fw=null;
            }
        return sr;
        }

    /**
     * Diagnostic entry point: loads each .pkg file in a fixed directory, deserializes it, and logs
     * how many records it holds and the type of each record.
     */
    public static void main(String args[]){
        try{
            String s = "d:\\temp\\pkg";
            File path = new File(s);

            MyLog.LogInfo(s+"下文件数量＝"+(path.list().length));
            for(int k =0;k<(path.listFiles().length);k++){
                s = (path.listFiles())[k].getCanonicalPath();
                String ext = FileTools.ExtractFileExt(s);
                if (ext.equals("pkg")){
                    MyLog.LogInfo("*********************************************");
                    MyLog.LogInfo("pkg="+s);
                    byte[] buf = FileTools.ReadFile(s);
                    NetPkg ns = NetPkg.CreateNetStreamObjFromSerializableArray(buf);
                    MyLog.LogInfo("包内部文件长度："+ns.getListLength());
                    for(int i=0;i<(ns.getListLength());i++){
                        TStreamRecord srr = ns.getStreamRecord(i);
                        MyLog.LogInfo("流 "+"idx="+i+"\n类型＝"+srr.StmType);
                        }
                    }
                }
            }
        catch (Exception e){
            e.printStackTrace();
            }
        }
    }
