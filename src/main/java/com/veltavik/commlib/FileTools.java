/*
 * Static helpers for file names and whole-file I/O: splitting a path into name, extension and
 * parent, cutting a file into numbered volume files and joining them back, reading a whole file
 * into a byte array, writing or appending bytes, and making time-based temporary names. SplitFile
 * names its volumes after the source as FileName.s0, FileName.s1 and so on. The file-writing
 * CombinFile takes its default output name by stripping the last extension of the first volume and
 * delegates the reading to the byte-array CombinFile. The ReadFile and WriteFile overloads all
 * funnel into their File-based versions, and no state is shared between calls.
 */
package com.veltavik.commlib;

import com.veltavik.commlib.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileTools {
	public FileTools() {
	}

	/**
	 * 取得文件扩展名称
	 * @param AFileName
	 * @return
	 */
	public static String ExtractFileExt(String AFileName) {
		// A null name throws NullPointerException in lastIndexOf, which is caught so i stays -1
		// and the result is ""; for example "a.b.txt" gives "txt" and "name." gives "".
		int i = -1;
		try {
			i = AFileName.lastIndexOf(".");
		}
		catch (NullPointerException e) {}
		if (i == -1) {
			return "";
		}

		String s = AFileName.substring(i + 1);
		if (s == null) {
			s = "";
		}
		return s;
	}

	/**
	 * 取得文件所在路径
	 * @param AFileName
	 * @return
	 */
	public static String ExtractFilePath(String AFileName) {
		File f = new File(AFileName);
		// getParent is null for a bare name with no separator, such as "a.txt", so that case
		// returns "".
		String s = f.getParent();
		if (s == null) {
			s = "";
		}
		return s;
	}

	/**
	 * 取得文件名称（不含路径）
	 * @param AFileName
	 * @return
	 */
	public static String ExtractFileName(String AFileName) {
		String s = "";
		File f = new File(AFileName);
		s = f.getName();
		f = null;
		return s;
	}

	/**
	 *
	 * 将文件（FileName）分割成VolumeSize字节一个分卷
	 * 分卷文件存储格式为：FileName.s0，FileName.s1...
	 * FileName原文件名，s0为第一个分卷，后面依次类推
	 *
	 */
	public static void SplitFile(String AFileName, int VolumeSize,
			String ASavePath, boolean bDelSrcFile) throws Exception {
		int n;

		// A zero or negative size falls back to 1048576 bytes per volume.
		if (VolumeSize <= 0) {
			VolumeSize = 1024 * 1024; //默认为１M
		}

		MyLog.LogDebugInfo("FileTools", "splitFile",
							  "VolumeSize=" + String.valueOf(VolumeSize));

		File fsrc = new File(AFileName);
		// A missing source is ignored without error: no volumes are written and nothing is
		// deleted.
		if (!fsrc.exists()) {
			return;
		}

		FileInputStream reader = new FileInputStream(fsrc);

		n = 1;
		int i;
		i = 0;
		try {
			// n starts at 1 only to enter the loop, which ends once read returns -1 at end of
			// file; each volume holds the bytes one read returned, so at the default size a 2.5
			// MiB file typically gives .s0, .s1 and .s2, the last holding 0.5 MiB.
			while (n > -1) {

				byte[] buf = new byte[VolumeSize];
				n = reader.read(buf);
				if (n > 0) {

					MyLog.LogDebugInfo("FileTools", "splitFile",
										   "n=" + String.valueOf(n));

					String s;
					File fout;

					s = fsrc.getName() + ".s" + String.valueOf(i); //生成分卷文件名

					// Volumes go into ASavePath under the source's bare name, and an existing
					// volume of the same name is overwritten.
					fout = new File(ASavePath, s);

					FileOutputStream writer = new FileOutputStream(fout);
					try
					{
					writer.write(buf, 0, n);
					}
					finally
					{
					  writer.close();
					  writer = null;
				  fout = null;
					}
					i++;

				}

			}
		}
		finally
		{
			reader.close();
			reader = null;
		}

		//如果删除原文件，则删除之
		if (bDelSrcFile) {
			// The source is deleted only after every volume was written and the reader closed; an
			// exception earlier skips the deletion.
			fsrc.delete();
		}
	}

	/**
	 *
	 * 合并分卷文件成为一个文件
	 *
	 */
	public static byte[] CombinFile(String APath, String[] AFileList) throws
			Exception {
		int i, n;
		int len;

		// An empty list returns null; volumes are concatenated in the order given, so the caller
		// must pass .s0, .s1 and so on in sequence.
		len = AFileList.length;
		if (len == 0) {
			return null;
		}

		File fin = new File(AFileList[0]); //为取得原始文件名
		String baseName = fin.getName(); //生成输出文件名

		String path;
		if (APath == null || APath.equals("")) {
			path = null; //没有给出目录时文件列表中即是各文件的路径
		}
		else {
			path = APath;
		}
		i = baseName.lastIndexOf(".");
		if (i != -1) {
			baseName = baseName.substring(0, i);
		}

		ByteArrayOutputStream foutstm = new ByteArrayOutputStream();

		try
		{
			for (i = 0; i < len; i++) {
				String s;
				s = AFileList[i]; //生成输入文件名

				// With path null, File(null, s) resolves s on its own, so list entries may then
				// carry their own directories.
				File srcFile = new File(path, s);

				MyLog.LogDebugInfo("FileTools", "CombinFile",
									  "path=" + path);
				MyLog.LogDebugInfo("FileTools", "CombinFile",
									  "filename=" + s);

				// A missing volume aborts the whole join with an exception and nothing partial is
				// returned.
				if (!srcFile.exists()) {
					throw new Exception("文件" + s + "不存在！！！！");
				}

				FileInputStream finstm = new FileInputStream(srcFile);

				// Each volume is read into a buffer sized from its length and appended to the
				// in-memory result, so the joined data must fit in memory.
				byte[] buf = new byte[ (int) srcFile.length()];
				try
				{
				n = finstm.read(buf);
				foutstm.write(buf);
				buf = null;
				}
				finally
				{
				finstm.close();
				finstm = null;

				}
			}

			return foutstm.toByteArray();
		}
		finally
		{
			foutstm.close();
            foutstm = null;
		}
	}

	/**
	 *
	 * 合并分卷文件成为一个文件
	 *
	 */
	public static void CombinFile(String APath, String[] AFileList,
								  String OutFileName) throws Exception {
		int i;
		int len;

		len = AFileList.length;
		if (len == 0) {
			return;
		}

		File fin = new File(AFileList[0]); //为取得原始文件名
		String baseName = fin.getName(); //生成输出文件名

		// The default output name drops the last extension of the first volume, so "data.zip.s0"
		// becomes "data.zip"; it is resolved against the working directory, not APath.
		i = baseName.lastIndexOf(".");
		if (i != -1) {
			baseName = baseName.substring(0, i);
		}

		if (OutFileName == null || OutFileName.equals("")) {
			OutFileName = baseName;
		}

		byte[] buf = CombinFile(APath, AFileList);

		File fout = new File(OutFileName);
		// The output is created or overwritten only after all volumes were read into memory, so a
		// missing volume leaves an existing output file untouched.
		FileOutputStream foutstm = new FileOutputStream(fout);

		try
		{
			foutstm.write(buf);
		}
	finally
	{
		foutstm.close(); //关闭输出流
		foutstm = null;
	}
	}

	/**
	 * 读取文件到缓冲区
	 * @param AFileName
	 * @return
	 * @throws Exception
	 */
	public static byte[] ReadFile(String AFileName) throws Exception {
		// A missing file returns null rather than throwing; other read failures propagate.
		File f = new File(AFileName);
		if (!f.exists()) {
			return null;
		}

		return ReadFile(f);
	}

	/**
	 *  读取文件到缓冲区
	 * @param APath
	 * @param AFileName
	 * @return
	 * @throws Exception
	 */
	public static byte[] ReadFile(String APath, String AFileName)
			throws Exception {
		File f = new File(APath, AFileName);
		if (!f.exists()) {
			return null;
		}

		return ReadFile(f);
	}

	/**
	 * 读取文件到缓冲区
	 * @param AFile
	 * @return
	 * @throws Exception
	 */
	public static byte[] ReadFile(File AFile) throws Exception {
		byte[] buf;

		FileInputStream finstm = new FileInputStream(AFile);
		buf = new byte[ (int) AFile.length()];
		try
		{finstm.read(buf);
		return buf;
	}
	finally
	{finstm.close();
		 finstm = null;
	 }
 }

 /**
	* 将文件内容写到磁盘文件中
	* @param AFileName
	* @param buf
	* @throws Exception
	*/
   public static void WriteFile(String AFileName, byte[] buf) throws Exception {
	  File f = new File(AFileName);
	  WriteFile(f, buf);
   }

	/**
	 * 将文件内容写到磁盘文件中
	 * @param AFile
	 * @param buf
	 * @throws IOException
	 */
	public static void WriteFile(File AFile, byte[] buf) throws IOException {
		// A null buffer returns without creating or truncating the file; otherwise an existing
		// file is overwritten.
		if (buf == null) {
			return;
		}
		FileOutputStream foutstm = new FileOutputStream(AFile);
		try
		{foutstm.write(buf);
	}
	finally
	{
		foutstm.flush();
		foutstm.close();
		foutstm = null;
	}
}

/**
 * delete file by FileName
 * @return boolean
 * @param FileName String
 */
public static boolean DeleteFile(String FileName) {
	File f = new File(FileName);
	// Returns false, without throwing, when the file is absent or could not be removed.
	return f.delete();
}

public static void main(String[] args) {

	// Prints the name, extension and parent parts of a sample Windows-style path.
	String s = "g:\\mdos71bd.zip";

	System.out.println(ExtractFileName(s));
	System.out.println(ExtractFileExt(s));
	System.out.println(ExtractFilePath(s));
}

	/**
	 *
	 * @param APathName String
	 * @param AFileName String
	 * @param content String
	 * @throws Exception
	 */
	public static void AppendFile(String APathName, String AFileName,
								  String content) throws Exception {
		File f = new File(APathName, AFileName);
		// The true flag opens the file for appending and creates it if absent; content is encoded
		// with the platform default charset.
		FileOutputStream fs = new FileOutputStream(f, true);
		try {
			fs.write(content.getBytes());
		}
	finally
	{
		fs.close();
		fs = null;
	}
}

public static String getTmpFileName(String FileExt) {
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = df.format(d);

		// The name is the local time to the second as 14 digits followed by the epoch
		// milliseconds, plus an optional extension; two calls in the same millisecond return the
		// same name, which callers must handle.
		s = s + String.valueOf(System.currentTimeMillis());

		if(FileExt != null && !FileExt.equals(""))
		{
			s = s + "." + FileExt;
		}

		return s;
	}

}
