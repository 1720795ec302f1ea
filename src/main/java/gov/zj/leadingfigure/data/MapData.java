/*
 * Describes a map-list reply: an info status plus an array of map entries. Each entry mixes fields
 * that Gson fills from the server with local download state (completeSize, fileSize, progress,
 * status, from). DownloadManager reads and updates that state while it saves files.
 */
package gov.zj.leadingfigure.data;

import com.google.gson.annotations.SerializedName;

import gov.zj.leadingfigure.network.DownLoadStatus;

public class MapData {
    @SerializedName("info")
    public Info info;
    public Data[] data;

    public static class Data {
        public long completeSize;
        public long fileSize;
        public int progress;
        public DownLoadStatus status;
        public String from = "online";

        public String imgpath;
        public String mapid;
        public String name;
        public String numofscale;
        public String size;
        public String state;
        public String type;
        public String uploadtime;
        public String userid;
        public String zippath;
        public String filetype;
    }
}
