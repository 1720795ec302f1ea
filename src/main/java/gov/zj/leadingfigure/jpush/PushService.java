/*
 * Subclasses the JPush SDK's JCommonService and adds no behaviour of its own.
 */
package gov.zj.leadingfigure.jpush;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
