/*
 * Checks the file helpers on real files in a TemporaryFolder. It covers ZipUtil archiving and
 * extraction, including its refusals and failures, FileUtils copying and the app's storage
 * folders, and FileReader serving 16-bit samples in fixed-size blocks. write and read work in
 * UTF-8, and write creates missing parent folders first.
 */
package com.lordedex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;

import com.lordedex.pong.R;
import com.lordedex.screen.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipAndUnzipKeepOrReplaceExistingFiles() throws Exception {
        File src = tmp.newFolder("src");
        String a = write(new File(src, "a.txt"), "alpha").getPath();
        String b = write(new File(src, "sub/b.txt"), "beta").getPath();
        String zip = new File(tmp.getRoot(), "x.zip").getPath();
        // The null path is passed over, and entry names are the paths with the "src/" prefix
        // removed.
        ZipUtil.zip(new String[] {a, null, b}, zip, src.getPath() + "/");
        assertEquals(Arrays.asList("a.txt", "sub/b.txt"), ZipUtil.getZipEntries(zip));

        File out = new File(tmp.getRoot(), "out");
        write(new File(out, "a.txt"), "kept");
        // With false, the existing a.txt keeps its text, yet both paths are still returned.
        assertEquals(Arrays.asList(out + "/a.txt", out + "/sub/b.txt"), ZipUtil.unzip(zip, out.getPath(), false));
        assertEquals("kept", read(new File(out, "a.txt")));
        assertEquals("beta", read(new File(out, "sub/b.txt")));

        // With true, the returned list is empty and a.txt is overwritten from the archive.
        assertTrue(ZipUtil.unzip(zip, out.getPath(), true).isEmpty());
        assertEquals("alpha", read(new File(out, "a.txt")));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheDestination() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry whose name climbs out of the destination must not be written, while the
            // entry beside it still is.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
            zos.putNextEntry(new ZipEntry("inside.txt"));
            zos.write(2);
        }
        File out = new File(tmp.getRoot(), "dest");
        ZipUtil.unzip(zip.getPath(), out.getPath(), true);
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertTrue(new File(out, "inside.txt").exists());
    }

    @Test
    public void unzipReportsAMissingArchive() {
        String missing = new File(tmp.getRoot(), "missing.zip").getPath();
        assertThrows(IOException.class, () -> ZipUtil.unzip(missing, tmp.getRoot() + "/out", true));
    }

    @Test
    public void unzipReportsAFailedWrite() throws Exception {
        String zip = new File(tmp.getRoot(), "x.zip").getPath();
        ZipUtil.zip(new String[] {write(new File(tmp.getRoot(), "a.txt"), "alpha").getPath()}, zip, tmp.getRoot() + "/");
        File out = new File(tmp.getRoot(), "out");
        // a folder where the file goes: the file cannot be written
        new File(out, "a.txt").mkdirs();
        assertThrows(IOException.class, () -> ZipUtil.unzip(zip, out.getPath(), true));
    }

    @Test
    public void unzipReportsACutOffEntryHeader() throws Exception {
        File src = tmp.newFolder("src");
        String a = write(new File(src, "a.txt"), "alpha").getPath();
        String b = write(new File(src, "b.txt"), "beta").getPath();
        File zip = new File(tmp.getRoot(), "x.zip");
        ZipUtil.zip(new String[] {a, b}, zip.getPath(), src.getPath() + "/");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The search starts at 1 to pass the first entry's local header at offset 0 and stops at
        // the next "PK\3\4" signature.
        int second = 1;
        while (!(bytes[second] == 'P' && bytes[second + 1] == 'K' && bytes[second + 2] == 3 && bytes[second + 3] == 4)) {
            second++;
        }
        // the download ends inside the second entry's name
        Files.write(zip.toPath(), Arrays.copyOf(bytes, second + 31));
        // A local file header's fixed part is 30 bytes, with the name right after it. So second +
        // 31 keeps just one byte of "b.txt".
        assertThrows(IOException.class, () -> ZipUtil.unzip(zip.getPath(), tmp.getRoot() + "/out", true));
    }

    @Test
    public void copyFileReportsAMissingSource() {
        // copyFile reports a missing source through false, not an exception.
        assertFalse(FileUtils.copyFile(tmp.getRoot() + "/missing", tmp.getRoot() + "/to"));
    }

    @Test
    public void fileUtilsCopyInitAndBackUpStorage() throws Exception {
        File from = write(new File(tmp.getRoot(), "from"), "data");
        File to = new File(tmp.getRoot(), "to");
        assertTrue(FileUtils.copyFile(from.getPath(), to.getPath()));
        assertEquals("data", read(to));

        assertTrue(FileUtils.initStorage());
        // initStorage puts .nomedia in the cache folder only, not in the export folder.
        assertTrue(new File(StoragePaths.cacheDir, ".nomedia").exists());
        assertFalse(new File(StoragePaths.exportDir, ".nomedia").exists());

        FileUtils.backupStorage();
        // After backupStorage the root folder is gone, and a sibling named with ".bak" holds its
        // cache folder.
        assertFalse(StoragePaths.rootDir.exists());
        assertTrue(new File(StoragePaths.rootDir.getPath() + ".bak", "cache").isDirectory());
    }

    @Test
    public void fileReaderServesPaddedBlocksAndZeroTail() throws Exception {
        File pcm = new File(tmp.getRoot(), "pcm");
        // Three little-endian 16-bit samples, 1, 2 and 3, so getEndPos is 3.
        Files.write(pcm.toPath(), new byte[] {1, 0, 2, 0, 3, 0});
        FileReader reader = new FileReader(pcm.getPath(), 4);
        assertEquals(3, reader.getEndPos());
        // With 1 as the second argument, the block starts with one zero ahead of the samples. Past
        // the end of the file, blocks are all zero.
        assertArrayEquals(new short[] {0, 1, 2, 3}, reader.getNextBlock(0, 1));
        assertArrayEquals(new short[] {0, 0, 0, 0}, reader.getNextBlock(0, 0));

        FileReader shortFile = new FileReader(pcm.getPath(), 4);
        // With 0, the samples start the block and the remainder is padded with zeros.
        assertArrayEquals(new short[] {1, 2, 3, 0}, shortFile.getNextBlock(0, 0));
    }

    @Test
    public void fileReaderServesAMissingFileAsSilence() {
        FileReader reader = new FileReader(tmp.getRoot() + "/missing", 4);
        // A missing file raises nothing and yields a block of zeros.
        assertArrayEquals(new short[4], reader.getNextBlock(0, 1));
        reader.deinit();
    }

    @Test
    public void colorStateListOfAColourResource() {
        ColorStateList list = android.support.v7.c.a.b.a(RuntimeEnvironment.getApplication(), R.color.blue);
        assertEquals(0xFF2196F3, list.getDefaultColor());
    }
}
