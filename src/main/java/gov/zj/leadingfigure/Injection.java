/*
 * Static factory that gives callers the HTTP API used as the data source, and a new scheduler
 * provider on each call.
 */
package gov.zj.leadingfigure;

import gov.zj.leadingfigure.network.HttpApi;
import gov.zj.leadingfigure.network.HttpHelper;
import gov.zj.leadingfigure.util.schedulers.BaseSchedulerProvider;
import gov.zj.leadingfigure.util.schedulers.SchedulerProvider;

/**
 * 功能：提供数据仓库和线程调度
 */
public class Injection {

    public static HttpApi provideRepository() {
        return HttpHelper.getLeaderApi();
    }

    public static BaseSchedulerProvider provideSchedulerProvider() {
        return new SchedulerProvider();
    }
}
