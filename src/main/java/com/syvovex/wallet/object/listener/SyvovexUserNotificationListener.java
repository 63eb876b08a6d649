/*
 * Callback that delivers UserInfo; its only method is marked deprecated.
 */
package com.syvovex.wallet.object.listener;

import com.syvovex.wallet.object.domain.UserInfo;

public interface SyvovexUserNotificationListener {

	@Deprecated
	void notifyUserInfo(UserInfo userInfo);
}
