/*
 * Keeps a back stack of app pages, each page being an activity class and its extras, and moves
 * between them by starting the next activity and finishing the current one. `putPage` pushes a
 * page and opens it, and `popPage` drops pages back to the nearest one kept in history, then
 * reopens it with the stored page result added to its bundle. `setActivity` must be called first,
 * because both calls do nothing while no activity is set. A single shared instance from
 * `getInstance` holds the stack, the result and the activity between screens until `clearAll`
 * drops them.
 */
package com.bea.ipay.unit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bea.ipay.BaseActivity;
import com.bea.wallet.unit.WLog;
import com.belvelio.app.ipay.R;

import java.util.ArrayList;

public class PaggerController {
	public static final int PAGEINDEX_NONE = -1;
	public static final int PAGEINDEX_LAUCHER = 1;
	public static final int PAGEINDEX_VERIFY_PIN = 2;
	public static final int PAGEINDEX_MAIN_IPAY = 3;
	public static final int PAGEINDEX_CARD_DETAIL = 4;
	public static final int PAGEINDEX_CARD_TRANS_HISTORY = 5;
	public static final int PAGEINDEX_TAC = 6;
	public static final int PAGEINDEX_FAQS = 7;
	public static final int PAGEINDEX_SYSTEM_SETTING = 8;
	public static final int PAGEINDEX_CHANGE_PIN = 9;
	public static final int PAGEINDEX_PAYMENT = 10;
	public static final int PAGEINDEX_PAYMENT_RESULT = 11;
	public static final int PAGEINDEX_SERVICEREGISTRATION = 12;
	public static final int PAGEINDEX_SERVICEACTIVATION = 13;
	public static final int PAGEINDEX_SERVICEDOWNLOAD = 14;

	public static final int PAGERESULT_NONE = -1;
	public static final int PAGERESULT_SUCCESSFUL = 1;
	public static final int PAGERESULT_SETPIN_SUCCESSFUL = 2;
	public static final int PAGERESULT_CHANGEPIN_SUCCESSFUL = 3;
	public static final int PAGERESULT_FALSE = 4;

	public static final String PAGE_BUNDLE_KEY_RESULT = "P_BK_RESULT";

	/**
	 * Created on the first `getInstance` call. `clearAll` sets it back to null, so the next call
	 * builds a controller with an empty stack.
	 */
	private static PaggerController instance = null;

	private final int loadingPageIndex = PAGEINDEX_LAUCHER;
	private final int topPageIndex = PAGEINDEX_MAIN_IPAY;

	/**
	 * Set by `setPageResult` and read once by `popPage`, which resets it to `PAGERESULT_NONE` so
	 * that a result is delivered to one page only.
	 */
	private int currentPageResult = PAGERESULT_NONE;

	private BaseActivity activity = null;
	/**
	 * Stack of visited pages: index 0 is the bottom and the last element is the page on screen.
	 */
	private ArrayList<PageItem> list = null;

	
	public PaggerController() {
		super();
		list = new ArrayList<PaggerController.PageItem>();
	}

	public static PaggerController getInstance() {
		if (instance == null) {
			instance = new PaggerController();
		}
		return instance;
	}

	/**
	 * Opening the main page while the stack holds entries empties the stack, so main becomes the
	 * only entry. It keeps the bundle of the old bottom entry unless a new bundle is given, and it
	 * plays the back animation. Any other page is pushed on top.
	 */
	public void putPage(int pageIndex, Class<?> clsObj, Bundle bundle) {
		WLog.e("PaggerController putPage:" + pageIndex);
		if (activity != null) {
			if (list != null) {
				PageItem _pageItem = null;
				boolean isBack = false;
				boolean isKeepHistory = isKeepPageInHistory(pageIndex);

				PageItem _topPageObj = getTopPageFromList();
				if (pageIndex == topPageIndex && _topPageObj != null) {
					_pageItem = copyPageItem(_topPageObj);

					isBack = true;
					clearAllPage();
					if (bundle != null) {
						_pageItem.setBundle(bundle);
					}
					addPageList(pageIndex, clsObj, _pageItem.getBundle(), isKeepHistory);
				} else {
					addPageList(pageIndex, clsObj, bundle, isKeepHistory);
				}

				// The new activity is started before the current one is finished, and the
				// transition is set between those two calls so that it applies to this switch.
				switchPage(clsObj, bundle);
				setTransferPageAnim(isBack);
				activity.finish();
			}
		}
	}

	/**
	 * Set Page result for previous page 
	 */
	public void setPageResult(int result) {
		currentPageResult = result;
	}

	/**
	 * Return to previous page
	 */
	public boolean popPage(Bundle bundle) {
		// Returns false and changes nothing if no activity is set, if only one page is on the
		// stack, or if no kept page is left. For example, with [MAIN, PAYMENT, PAYMENT_RESULT],
		// PAYMENT_RESULT is removed, then PAYMENT is removed because it is not kept, and MAIN
		// reopens with the result.
		WLog.e("PaggerController putPage");
		PageItem _targetPageObject = null;
		boolean isEnd = false;
		if (activity != null) {
			if (list != null) {
				int result = currentPageResult;
				currentPageResult = PAGERESULT_NONE;
				// Remove current page first
				if (list.size() > 1) {
					removeLastPage();
				} else {
					isEnd = true;
				}

				// Pages marked as not kept, such as PIN checks and payment, are discarded here so
				// that going back skips over them.
				while (!isEnd) {
					int _pageIndex = getCurrentPageIndex();
					// The stack ran empty, so there is no page to return to.
					if (_pageIndex == -1) {
						isEnd = true;
						break;
					} else {
						PageItem _p = list.get(list.size() - 1);
						if (_p.isKeepHistory()) {
							_targetPageObject = _p;
							break;
						} else {
							removeLastPage();
						}
					}
				}

				if (!isEnd) {
					if (_targetPageObject != null) {
						if (bundle != null) {
							bundle.putInt(PAGE_BUNDLE_KEY_RESULT, result);
							_targetPageObject.setBundle(bundle);
						} else {
							// With no new bundle, the result is written into the target's stored
							// bundle. If the target has no bundle, the result is not delivered.
							if (_targetPageObject.getBundle() != null) {
								_targetPageObject.getBundle().remove(PAGE_BUNDLE_KEY_RESULT);
								_targetPageObject.getBundle().putInt(PAGE_BUNDLE_KEY_RESULT, result);
							}
						}
						switchPage(_targetPageObject.getClassObject(), _targetPageObject.getBundle());
						setTransferPageAnim(true);
						activity.finish();
						return true;
					}
				}
			}
		}
		return false;
	}

	public int getCurrentPageIndex() {
		int pageIndex = -1;
		if (list != null && list.size() > 0) {
			PageItem _p = list.get(list.size() - 1);
			pageIndex = _p.getPageIndex();
		}
		return pageIndex;
	}

	public int getPreviousPageIndex() {
		int pageIndex = -1;
		if (list != null && list.size() > 1) {
			PageItem _p = list.get(list.size() - 2);
			pageIndex = _p.getPageIndex();
		}
		return pageIndex;
	}

	/**
	 * True when no page below the top one is kept in history, so going back would have no target.
	 * An empty stack also gives true, because the loop starts at index -2.
	 */
	public boolean isFirstPage() {
		boolean isFirstPage = true;

		int _lastIndex = list.size() - 1;
		for (int i= _lastIndex - 1; i >= 0; i--) {
			PageItem _p = list.get(i);
			if (_p.isKeepHistory()) {
				isFirstPage = false;
				break;
			}
		}
		return isFirstPage;
	}

	public boolean isLoadingPage() {
		int currentPageIndex = getCurrentPageIndex();
		if (currentPageIndex == loadingPageIndex) {
			return true;
		} else {
			return false;
		}
	}

	public void addPageListByCustom(int pageIndex, Class<?> clsObj, Bundle bundle, boolean isKeepHistory) {
		addPageList(pageIndex, clsObj, bundle, isKeepHistory);
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public BaseActivity getActivity() {
		return this.activity;
	}

	/**
	 * Also drops the shared instance, so this object is left with a null list afterwards.
	 */
	public void clearAll() {
		this.clearAllPage();
		this.currentPageResult = -1;
		this.list = null;
		this.instance = null;
		this.activity = null;
	}

	/**
	 * The menu is hidden for the launcher, PIN verification, payment, payment result, service
	 * download and no page.
	 */
	public boolean isKeepMenuOnPage(int pageIndex) {
		if (pageIndex != PAGEINDEX_NONE
			&& pageIndex != PAGEINDEX_LAUCHER
			&& pageIndex != PAGEINDEX_VERIFY_PIN
			&& pageIndex != PAGEINDEX_PAYMENT
			&& pageIndex != PAGEINDEX_PAYMENT_RESULT
			&& pageIndex != PAGEINDEX_SERVICEDOWNLOAD) {
			return true;
		} else {
			return false;
		}
	}

	private void addPageList(int pageIndex, Class<?> clsObj, Bundle bundle, boolean isKeepHistory) {
		WLog.e("addPageList:" + pageIndex);
		PageItem _p = new PageItem();
		_p.setPageIndex(pageIndex);
		_p.setClassObject(clsObj);
		_p.setBundle(bundle);
		_p.setIsKeepHistory(isKeepHistory);
		list.add(_p);
	}

	private void removeLastPage() {
		if (list.size() > 0) {
			list.remove(list.size() - 1);
		}
	}

	private PageItem getTopPageFromList() {
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	private PageItem copyPageItem(PageItem orgObj) {
		PageItem item = null;
		if (orgObj != null) {
			item = new PageItem();
			item.setBundle(orgObj.getBundle());
			item.setClassObject(orgObj.getClassObject());
			item.setIsKeepHistory(orgObj.isKeepHistory());
			item.setPageIndex(orgObj.getPageIndex());
		}
		return item;
	}

	private void clearAllPage() {
		if (list != null) {
			list.clear();
		}
	}

	/**
	 * Launcher, PIN verification, payment and no page are left out of history, so `popPage` skips
	 * over them. Every other index is kept.
	 */
	private boolean isKeepPageInHistory(int pageIndex) {
		if (pageIndex != PAGEINDEX_NONE
			&& pageIndex != PAGEINDEX_LAUCHER
			&& pageIndex != PAGEINDEX_VERIFY_PIN
			&& pageIndex != PAGEINDEX_PAYMENT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * `FLAG_ACTIVITY_CLEAR_TOP` reuses an instance of the target that is already running and
	 * closes the activities above it. Request code 1 is used for every switch.
	 */
	private void switchPage(Class<?> clsObj, Bundle bundle) {
		Intent intent = new Intent(activity, clsObj);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivityForResult(intent, 1);
	}

	private void setTransferPageAnim(boolean isBack) {
		if (isBack) {
			// Devices at API level 10 or lower get the slide animations, and later ones get
			// fade-scale.
			if (Build.VERSION.SDK_INT <= 10) {
				activity.overridePendingTransition(R.anim.slide_back_enter, R.anim.slide_back_exit);
			} else {
				// Version > 10
				activity.overridePendingTransition(R.anim.fadescale_back_enter, R.anim.fadescale_back_exit);
			}
		} else {
			if (Build.VERSION.SDK_INT <= 10) {
				activity.overridePendingTransition(R.anim.slide_enter_enter, R.anim.slide_enter_exit);
			} else {
				// Version > 10
				activity.overridePendingTransition(R.anim.fadescale_enter_enter, R.anim.fadescale_enter_exit);
			}
		}
	}






	/**
	 * One stack entry. Only `copyPageItem` reads all four fields together; it copies the bundle
	 * reference, not its contents.
	 */
	private class PageItem {
		private int pageIndex = -1;
		private Class<?> classObject = null;
		private Bundle bundle = null;
		private boolean isKeepHistory = true;

		public int getPageIndex() {
			return pageIndex;
		}

		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		public Class<?> getClassObject() {
			return classObject;
		}

		public void setClassObject(Class<?> clsObj) {
			this.classObject = clsObj;
		}

		public Bundle getBundle() {
			return bundle;
		}

		public void setBundle(Bundle bundle) {
			this.bundle = bundle;
		}

		public boolean isKeepHistory() {
			return isKeepHistory;
		}

		public void setIsKeepHistory(boolean isKeepHistory) {
			this.isKeepHistory = isKeepHistory;
		}
	}
}
