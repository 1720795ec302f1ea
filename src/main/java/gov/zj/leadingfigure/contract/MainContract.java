package gov.zj.leadingfigure.contract;

import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.data.TypeData;

import okhttp3.ResponseBody;

/**
 * 功能：主界面的 View 与 Presenter 约定
 */
public interface MainContract {

    interface View {

        void setPresenter(Presenter presenter);

        void onTypeSucceed(TypeData data);

        void onTypeFailed();

        void onListSucceed(MapData data);

        void onListFailed();

        /**
         * Called on the download's io thread once the body has been read to its end.
         */
        void onMapDownloaded(ResponseBody body, MapData.Data data);
    }

    interface Presenter {

        void type();

        void list();

        void download(MapData.Data data);

        void stopDownload(MapData.Data data);

        void disSubscribe();
    }
}
