/*
 * Download states for a map entry, from idle through complete, plus local opening while offline.
 */
package gov.zj.leadingfigure.network;

public enum DownLoadStatus {
    /**
     * 空闲状态
     */
    IDLE,

    /**
     * 正在下载
     */
    DOWNLOADING,

    /**
     * 下载停止
     */
    STOPPED,

    /**
     * 下载完成
     */
    COMPLETE,

    /**
     * 在离线状态下，本地打开地图
     */
    LOCAL,
}
