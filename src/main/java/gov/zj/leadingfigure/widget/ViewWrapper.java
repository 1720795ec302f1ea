/*
 * Gives a view's end margin and layout width as getter/setter pairs that a property animator can
 * drive. Each setter edits the current layout params and sets them again so that the view lays
 * itself out anew.
 */
package gov.zj.leadingfigure.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * 功能：视图属性动画封装类
 * 描述：为属性动画提供布局参数的 getter/setter
 */
public class ViewWrapper {

    private View target;

    public ViewWrapper(View target) {
        this.target = target;
    }

    // marginEnd 属性动画所需
    public void setMarginEnd(int marginEnd) {
        // The cast needs MarginLayoutParams and throws for a view whose parent supplies any other
        // kind.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.setMarginEnd(marginEnd);
        target.setLayoutParams(params);
    }

    public int getMarginEnd() {
        return ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).getMarginEnd();
    }

    // width 属性动画所需
    public void setWidth(int width) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.width = width;
        target.setLayoutParams(params);
    }

    public int getWidth() {
        // Returns the layout value, not the measured size, so it can be the negative MATCH_PARENT
        // or WRAP_CONTENT constant.
        return target.getLayoutParams().width;
    }
}
