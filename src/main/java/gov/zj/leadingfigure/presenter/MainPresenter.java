/*
 * Presenter for the main screen: it runs the type and list requests on the io scheduler, delivers
 * their results to the view on the ui scheduler, and starts or cancels map downloads. Every
 * subscription is kept in one CompositeDisposable so disSubscribe cancels them together, and
 * downloads are also indexed by mapid so a single one can be stopped. The constructor registers
 * the presenter with the view, so the view holds it before any request is made.
 */
package gov.zj.leadingfigure.presenter;

import gov.zj.leadingfigure.contract.MainContract;
import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.data.TypeData;
import gov.zj.leadingfigure.network.HttpApi;
import gov.zj.leadingfigure.util.schedulers.BaseSchedulerProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import okio.Okio;

public class MainPresenter implements MainContract.Presenter {

    private final HttpApi mRepository;
    private final MainContract.View mView;
    private final BaseSchedulerProvider mSchedulers;
    /**
     * Holds every running request; clear disposes them but leaves the composite usable for later
     * calls.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * mapid to its running download, so that stopDownload cancels that one only.
     */
    private final Map<String, Disposable> mDownloads = new HashMap<>();

    public MainPresenter(HttpApi repository, MainContract.View view, BaseSchedulerProvider schedulers) {
        mRepository = repository;
        mView = view;
        mSchedulers = schedulers;
        mView.setPresenter(this);
    }

    @Override
    public void type() {
        mDisposables.add(mRepository.type()
                .subscribeOn(mSchedulers.io())
                .observeOn(mSchedulers.ui())
                .subscribe(new Consumer<TypeData>() {
                    @Override
                    public void accept(TypeData data) {
                        mView.onTypeSucceed(data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        mView.onTypeFailed();
                    }
                }));
    }

    @Override
    public void list() {
        mDisposables.add(mRepository.list()
                .subscribeOn(mSchedulers.io())
                .observeOn(mSchedulers.ui())
                .subscribe(new Consumer<MapData>() {
                    @Override
                    public void accept(MapData data) {
                        mView.onListSucceed(data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        mView.onListFailed();
                    }
                }));
    }

    /**
     * Reading the body drives ProgressInterceptor's onSave, which writes each chunk to disk from
     * data.completeSize on.
     */
    @Override
    public void download(final MapData.Data data) {
        // The Range value asks for the bytes from completeSize on, for example 20480 gives
        // bytes=20480- and 0 asks for the whole file, which lets a stopped download resume.
        Disposable disposable = mRepository.downloadMap("bytes=" + data.completeSize + "-", data.zippath)
                .subscribeOn(mSchedulers.io())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody body) {
                        try {
                            // Reading into a blackhole discards the bytes here; only the side
                            // effects of reading them matter.
                            body.source().readAll(Okio.blackhole());
                        } catch (IOException e) {
                            // stopped or broken off: what was saved stays for a resume
                            return;
                        } finally {
                            // The body is closed on every path, including failure, before the view
                            // is told.
                            body.close();
                        }
                        mView.onMapDownloaded(body, data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
        // put replaces any earlier entry for the same mapid.
        mDownloads.put(data.mapid, disposable);
        mDisposables.add(disposable);
    }

    @Override
    public void stopDownload(MapData.Data data) {
        // CompositeDisposable.remove disposes the download it removes, which cancels the request
        // and ends the body read; an unknown mapid does nothing.
        Disposable disposable = mDownloads.remove(data.mapid);
        if (disposable != null) {
            mDisposables.remove(disposable);
        }
    }

    @Override
    public void disSubscribe() {
        // clear disposes every subscription, and the map is emptied to match.
        mDisposables.clear();
        mDownloads.clear();
    }
}
