/*
 * Checks NetPkg. One case builds a package of two files and a delete entry and checks that it
 * survives serialization, with the text file compressed and the random bytes not. The extracted
 * files must land in their save folders under a root. A second case checks that reading back
 * rejects a serialized TranReport and that extraction refuses a save path leading out of the root.
 */
package com.veltavik.commlib.netsync.tranpkg;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.veltavik.commlib.FileTools;

public class NetPkgTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packageReadsBackAndExtractsItsFiles() throws Exception {
        byte[] txt = new String(new char[5000]).replace('\0', 'a').getBytes();
        byte[] jpg = new byte[3000];
        new Random(3).nextBytes(jpg);
        File src = tmp.newFolder("src");
        FileTools.WriteFile(new File(src, "a.txt"), txt);
        FileTools.WriteFile(new File(src, "b.JPG"), jpg);

        NetPkg pkg = new NetPkg(NetPkg.CreateId());
        pkg.AddFile(new File(src, "a.txt").getPath(), "docs", TStreamRecord.StmType_FILE);
        pkg.AddFile(new File(src, "b.JPG").getPath(), "img", TStreamRecord.StmType_FILE);
        // A delete entry is a third stream record holding only a file name and folder.
        pkg.AddFileToDelList("old.txt", "docs");

        NetPkg back = NetPkg.CreateNetStreamObjFromSerializableArray(NetPkg.GetObjSerializableArray(pkg));
        assertEquals(pkg.ID, back.ID);
        assertEquals(3, back.getListLength());
        // 5000 repeated letters compress well, so the stored bytes must be shorter than the text.
        assertTrue(back.getStreamRecord(0).IsZip);
        assertTrue(back.getStreamRecord(0).ByteArray.length < txt.length);
        assertFalse(back.getStreamRecord(1).IsZip);
        TStreamRecord del = back.getStreamRecord(2);
        assertEquals(TStreamRecord.StmType_DELFILE, del.StmType);
        assertEquals("old.txt", del.StmName);
        assertEquals("docs", del.SavePath);

        File root = tmp.newFolder("root");
        // Each file is written to the root folder, then its save path, then its name.
        back.getFile(0, root.getPath(), null);
        back.getFile(1, root.getPath(), null);
        assertArrayEquals(txt, FileTools.ReadFile(new File(new File(root, "docs"), "a.txt")));
        assertArrayEquals(jpg, FileTools.ReadFile(new File(new File(root, "img"), "b.JPG")));
    }

    @Test
    public void readingAndExtractingKeepToPackagesAndTheRootFolder() throws Exception {
        try {
            // Reading a report's bytes as a package must fail with InvalidClassException.
            NetPkg.CreateNetStreamObjFromSerializableArray(TranReport.GetObjSerializableArray(new TranReport("n")));
            fail("only a package may be read back");
        } catch (InvalidClassException e) {
        }

        NetPkg pkg = new NetPkg(NetPkg.CreateId());
        // The save path ../out points one level above the root; extraction must throw IOException
        // and create nothing there.
        pkg.AddFile("abc".getBytes(), "a.txt", false, ".." + File.separator + "out", TStreamRecord.StmType_FILE);
        File root = tmp.newFolder("root");
        try {
            pkg.getFile(0, root.getPath(), null);
            fail("a file outside the root folder must not be written");
        } catch (IOException e) {
        }
        assertFalse(new File(tmp.getRoot(), "out").exists());
    }
}
