/*
 * Creates the download folder under the app's external files directory when the process starts, so
 * later code can rely on it.
 */
package gov.zj.leadingfigure;

import android.app.Application;

import java.io.File;

public class FigureApplication extends Application {

    /**
     * 地图下载目录。同级的其他目录是本地地图，见 Local.getLocalDatas
     */
    public static File Folder;

    @Override
    public void onCreate() {
        super.onCreate();
        Folder = new File(getExternalFilesDir(null), "download");
        Folder.mkdirs();
    }
}
