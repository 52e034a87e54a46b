/*
 * Checks FileTools helpers that split paths, split a file into fixed-size volumes and join them
 * back, and write, append, read and delete files, with each case working inside a JUnit temporary
 * folder.
 */
package com.veltavik.commlib;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNameParts() {
        String name = "pkg" + File.separator + "in" + File.separator + "a.b.zip";
        assertEquals("zip", FileTools.ExtractFileExt(name));
        // A name without a dot has an empty extension, and a bare file name has an empty folder
        // part.
        assertEquals("", FileTools.ExtractFileExt("readme"));
        assertEquals("a.b.zip", FileTools.ExtractFileName(name));
        assertEquals("pkg" + File.separator + "in", FileTools.ExtractFilePath(name));
        assertEquals("", FileTools.ExtractFilePath("name.txt"));
    }

    @Test
    public void splitThenCombineGivesTheSameBytes() throws Exception {
        // 2010 bytes split at 1000 give volumes of 1000, 1000 and 10 bytes, hence three files; the
        // fixed seed makes the data repeatable.
        byte[] data = new byte[2 * 1000 + 10];
        new Random(7).nextBytes(data);
        File src = tmp.newFile("big.dat");
        FileTools.WriteFile(src, data);
        File vol = tmp.newFolder("vol");

        // The final true makes the split remove the source file, as the next assertion checks.
        FileTools.SplitFile(src.getPath(), 1000, vol.getPath(), true);
        assertFalse(src.exists());
        assertEquals(3, vol.list().length);

        // Volume names are the source name plus .s and a zero-based index.
        String[] names = {"big.dat.s0", "big.dat.s1", "big.dat.s2"};
        File out = new File(tmp.getRoot(), "joined.dat");
        FileTools.CombinFile(vol.getPath(), names, out.getPath());
        assertArrayEquals(data, FileTools.ReadFile(out.getPath()));
        String[] paths = {new File(vol, "big.dat.s0").getPath(), new File(vol, "big.dat.s1").getPath(),
                new File(vol, "big.dat.s2").getPath()};
        // With a null folder, the names are taken as full paths, and this overload returns the
        // joined bytes instead of writing a file.
        assertArrayEquals(data, FileTools.CombinFile(null, paths));

        try {
            // Joining must fail on a missing volume, and the message must name that volume.
            FileTools.CombinFile(vol.getPath(), new String[] {"big.dat.s0", "big.dat.s3"});
            fail("a missing volume must fail");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("big.dat.s3"));
        }
    }

    @Test
    public void writeAppendReadDelete() throws Exception {
        String dir = tmp.getRoot().getPath();
        String name = FileTools.getTmpFileName("txt");
        assertTrue(name.endsWith(".txt"));
        String path = new File(dir, name).getPath();
        // Reading a file that does not exist returns null rather than throwing.
        assertNull(FileTools.ReadFile(path));

        FileTools.WriteFile(path, "abc".getBytes());
        // AppendFile adds text after the existing content, giving abcdef.
        FileTools.AppendFile(dir, name, "def");
        assertEquals("abcdef", new String(FileTools.ReadFile(dir, name)));

        assertTrue(FileTools.DeleteFile(path));
        assertFalse(new File(path).exists());
    }
}
