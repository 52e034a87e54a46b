/*
 * One entry of an exchange package: a name, a save path, a type code, a creation time and the
 * payload bytes, with IsZip telling readers whether the bytes are gzip data.
 */
package com.veltavik.commlib.netsync.tranpkg;

import com.veltavik.commlib.FileTools;

import java.io.Serializable;
import java.util.Date;

public class TStreamRecord implements Serializable{
    public String StmName;
    public boolean IsZip ;
    public byte[] ByteArray;
    public String SavePath;
    /**
     * Defaults to the file type, but both constructors overwrite it with the caller's value.
     */
    public int StmType=TStreamRecord.StmType_FILE;
    public Date CreateTime;
    private static final long serialVersionUID = 5891123123L;

    public static final int StmType_FILE=0; //流类型是文件
    public static final int StmType_DBRecord=1; //流类型是数据库记录
    public static final int StmType_DELFILE=3; //流类型是待删除文件
    public static final int StmType_SNATCHXML=5;
    /**
     * A null name becomes empty, and the stored name is whatever FileTools.ExtractFileName returns
     * for the given name; CreateTime is set to the moment of construction.
     */
    public TStreamRecord(String AStmName,boolean bIsZip,String ASavePath,int AStmType,byte[] AByteArray){
        if (AStmName==null) AStmName="";
        StmName = FileTools.ExtractFileName(AStmName);
        IsZip = bIsZip;
        ByteArray = AByteArray;
        SavePath = ASavePath;
        StmType = AStmType;
        CreateTime = new Date();
        }

    public TStreamRecord(String AStmName,boolean bIsZip,String ASavePath,int AStmType,byte[] AByteArray,String strFileName){
        if(strFileName == null)
            strFileName = "";
        // A strFileName that is null, empty or only blanks falls back to the name derived from
        // AStmName; otherwise its trimmed text is used.
        strFileName = strFileName.trim();
        if (AStmName==null) AStmName="";
        if(strFileName.length() == 0)
        	StmName = FileTools.ExtractFileName(AStmName);
        else
        	StmName = strFileName;
        IsZip = bIsZip;
        ByteArray = AByteArray;
        SavePath = ASavePath;
        StmType = AStmType;
        CreateTime = new Date();
        }
    }
