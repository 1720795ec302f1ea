package gov.zj.leadingfigure.util;

/**
 * 功能：笔刷轨迹的绘制接口，坐标为 BrushView 上的像素
 */
public interface DrawHelper {

    void clearAll();

    void startDraw(float x, float y);

    void draw(float x, float y);

    void finishDraw();

    /**
     * Removes the last stroke.
     */
    void undo();
}
