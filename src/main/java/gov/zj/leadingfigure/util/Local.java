/*
 * Builds catalogue entries for local maps: each directory beside the download folder, except the
 * download folder itself, becomes an entry whose mapid and name are the directory name and whose
 * status is LOCAL.
 */
package gov.zj.leadingfigure.util;

import gov.zj.leadingfigure.FigureApplication;
import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.network.DownLoadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：本地地图，即下载目录同级的其他目录
 */
public class Local {

    public static List<MapData.Data> getLocalDatas() {
        List<MapData.Data> list = new ArrayList<>();
        File[] dirs = FigureApplication.Folder.getParentFile().listFiles();
        // listFiles returns null when the parent cannot be listed, and the result is then an empty
        // list.
        if (dirs == null) {
            return list;
        }
        for (File dir : dirs) {
            if (dir.isDirectory() && !dir.equals(FigureApplication.Folder)) {
                MapData.Data data = new MapData.Data();
                data.mapid = dir.getName();
                data.name = dir.getName();
                data.status = DownLoadStatus.LOCAL;
                list.add(data);
            }
        }
        return list;
    }
}
