/*
 * Unpacks a downloaded map zip from the download folder into a directory named after its mapid,
 * and deletes directory trees.
 */
package gov.zj.leadingfigure.util;

import android.content.Context;

import gov.zj.leadingfigure.FigureApplication;
import gov.zj.leadingfigure.data.MapData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 功能：解压下载的地图包，删除地图目录
 */
public class UnZipManager {

    /**
     * Unpacks Folder/<mapid>.zip into Folder/<mapid>/ and removes the zip.
     */
    public static boolean unMapZip(Context context, MapData.Data data) {
        File zip = new File(FigureApplication.Folder, data.mapid + ".zip");
        File dir = new File(FigureApplication.Folder, data.mapid);
        // any turns true only in the loop update after an entry is handled, so an archive with no
        // entries counts as a failure.
        boolean any = false;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; any = true) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries can name files in subfolders without a separate directory entry, so
                // parents are created first.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int len; (len = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error part way through makes the whole unpack fail, and the directory is
            // deleted below.
            any = false;
        }
        if (!any) {
            deleteDir(dir);
            return false;
        }
        // Success is the zip's deletion result, so true means the map was unpacked and the zip
        // removed.
        return zip.delete();
    }

    /**
     * Deletes depth first; returns true also when the path did not exist.
     */
    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        return dir.delete() || !dir.exists();
    }
}
