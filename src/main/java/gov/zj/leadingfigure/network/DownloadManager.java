/*
 * Saves downloaded map bytes into files under FigureApplication.Folder. Each write seeks a
 * RandomAccessFile to the entry's completeSize first, so a partial download resumes where it
 * stopped. One overload streams a whole OkHttp ResponseBody into Folder/mapid.filetype. The other
 * drains an okio Buffer, picks the path from filetype, and advances completeSize so repeated calls
 * append. Both reject any path whose canonical form lies outside the folder, and both report
 * failure by returning false instead of throwing.
 */
package gov.zj.leadingfigure.network;

import android.content.Context;
import android.util.Log;

import gov.zj.leadingfigure.FigureApplication;
import gov.zj.leadingfigure.data.MapData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.ResponseBody;

import okio.Buffer;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * These lower-case type names are compared case-insensitively with MapData.Data.filetype to
     * choose the save path.
     */
    public static String TIFF_CONTENTTYPE = "tiff";
    public static String TIF_CONTENTTYPE = "tif";
    public static String  JPG_CONTENTTYPE= "jpg";
    public static String PNG_CONTENTTYPE = "png";
    public static String PDF_CONTENTTYPE = "pdf";
    public static String ZIP_CONTENTTYPE = "zip";
    public static String IMG_CONTENTTYPE= "img";
    /**
     * Writes the body starting at data.completeSize. fileSize is replaced by this response's
     * content length, which OkHttp reports as -1 when unknown. completeSize itself is not advanced
     * here.
     */
    public static boolean writeResponseBodyToDisk(final Context context, ResponseBody responseBody, MapData.Data data) {
        Log.d(TAG, "contentType:>>>" + responseBody.contentType().toString());
        final String mapid = data.mapid;
        final long completesize = data.completeSize;
        data.fileSize = responseBody.contentLength();
        // Example: mapid "42" with filetype "zip" gives Folder/42.zip.
        final String path = FigureApplication.Folder + File.separator + mapid + "." + data.filetype;
        Log.d(TAG, "path:>>>" + path);
        try {
            // The containment check runs before any file is created. A mapid or filetype
            // containing segments such as ../ that resolve outside Folder therefore returns false.
            if (!isInsideFolder(path)) {
                Log.e(TAG, "path outside download folder: " + path);
                return false;
            }
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            // "rwd" writes each content update to the device synchronously. Seeking to
            // completesize lets a Range-resumed body continue after the bytes already saved.
            final RandomAccessFile raf = new RandomAccessFile(path, "rwd");
            raf.seek(completesize);
            InputStream inputStream = null;
            try {
                // Reads 4096-byte chunks until the stream returns -1. sum is used only for the
                // progress log.
                byte[] fileReader = new byte[4096];
                long total = responseBody.contentLength();
                long sum = 0;
                inputStream = responseBody.byteStream();
                while (true) {
                    int len = inputStream.read(fileReader);
                    if (len == -1) {
                        break;
                    }
                    raf.write(fileReader, 0, len);
                    sum += len;
                    Log.d(TAG, "file download:" + sum + " of " + total);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The file and the input stream are both closed whichever way the loop ends.
                raf.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves both paths canonically, so .. and symlinks are followed. It then walks the file's
     * parents upward and returns true once one equals the folder. Example: Folder/42/42.png has
     * parents Folder/42 and then Folder, so it passes. Folder/../x.zip resolves beside Folder and
     * fails. The folder itself fails too, because only parents are compared.
     */
    private static boolean isInsideFolder(String path) throws IOException {
        File base = FigureApplication.Folder.getCanonicalFile();
        File parent = new File(path).getCanonicalFile().getParentFile();
        while (parent != null) {
            if (parent.equals(base)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * True when Folder contains an entry named exactly mapid with no extension. That includes the
     * per-map directory the Buffer overload creates for image and pdf types.
     */
    public static boolean isDownLoaded(Context context, String mapid) {
        File file = new File(FigureApplication.Folder, mapid);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called repeatedly with chunks from the progress path. Each call writes the buffer at
     * completeSize and then adds the bytes written, so the next chunk lands right after. fileSize
     * only grows, keeping the largest contentLength seen.
     */
    public static boolean writeResponseBodyToDisk(final Context context, Buffer buffer, MapData.Data data, long contentLength, String contentType) {
        final String mapid = data.mapid;
        final long completesize = data.completeSize;
        if (contentLength > data.fileSize) {
            data.fileSize = contentLength;
        }
        // zip files go straight into Folder, while jpg, png, pdf, img, tiff and tif go into a
        // mapid subfolder. The extension comes from contentType, not filetype. Example: mapid
        // "42", filetype "PNG" and contentType "png" give Folder/42/42.png.
        String path = "";
        if(data.filetype.equalsIgnoreCase(ZIP_CONTENTTYPE)){
            path = FigureApplication.Folder + File.separator + mapid + "." + contentType;
        }else {
            if(data.filetype.equalsIgnoreCase(JPG_CONTENTTYPE)||data.filetype.equalsIgnoreCase(PNG_CONTENTTYPE)){
                path = FigureApplication.Folder + File.separator + mapid +File.separator + mapid + "." + contentType;
            }else {
                if(data.filetype.equalsIgnoreCase(PDF_CONTENTTYPE)){
                    path = FigureApplication.Folder + File.separator + mapid +File.separator + mapid + "." + contentType;
                }else{
                    if(data.filetype.equalsIgnoreCase(IMG_CONTENTTYPE)||data.filetype.equalsIgnoreCase(TIFF_CONTENTTYPE)||data.filetype.equalsIgnoreCase(TIF_CONTENTTYPE)){
                        path = FigureApplication.Folder + File.separator + mapid +File.separator + mapid + "." + contentType;
                    }
                }
            }
        }

        try {
            if (!isInsideFolder(path)) {
                Log.e(TAG, "path outside download folder: " + path);
                return false;
            }
            File file = new File(path);
            // A zip file is created directly in Folder; every other type first needs its mapid
            // subfolder.
            if (!file.exists()&&data.filetype.equalsIgnoreCase(ZIP_CONTENTTYPE)) {
                file.createNewFile();
            }
            if(!file.exists()&&!data.filetype.equalsIgnoreCase(ZIP_CONTENTTYPE)){
                File dir = new File(FigureApplication.Folder + File.separator + mapid);
                // mkdirs returns false when the directory already exists, so the file is not
                // created here. Opening RandomAccessFile in "rwd" mode then creates it.
                if(dir.mkdirs()){
                    file.createNewFile();
                }
            }
            final RandomAccessFile raf = new RandomAccessFile(path, "rwd");
            raf.seek(completesize);
            try {
                byte[] fileReader = new byte[4096];
                long sum = 0;
                while (true) {
                    // Buffer.read(byte[]) removes the bytes it returns and gives -1 once empty, so
                    // the buffer is drained when the loop ends.
                    int len = buffer.read(fileReader);
                    if (len == -1) {
                        break;
                    }
                    raf.write(fileReader, 0, len);
                    sum += len;
                }
                // completeSize advances only after the whole buffer is written. An IOException
                // leaves it unchanged, so the next call writes from the same offset.
                data.completeSize += sum;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every failure path ends here and returns false.
        return false;
    }
}
