/*
 * A banner container that requests ads through the request manager, shows each returned ad in a
 * banner child view and reports success or failure to an optional listener. setAppKey starts the
 * cycle: it issues the first request and posts refreshTask, which reposts itself about once a
 * second on timerHandler. Each tick re-attaches the banner while the window is visible, drops it
 * while hidden, and counts down to the next request. It uses the ad's own countdown when that is
 * positive and the view's 60-tick countdown otherwise. Results come back through displayNextAd,
 * and the visible flag set by onWindowVisibilityChanged gates both display and refresh.
 */
package net.talveto;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import net.talveto.entity.AdEntity;
import net.talveto.utils.SdkInitializer;

/**
 * 广告视图类.
 */
public final class AdView extends RelativeLayout {

	///////////////////////////////////////////////////////
	// 
	//    fields and constructors
	//
    ///////////////////////////////////////////////////////

	private Context            context  = null;
	/**
	 * Handler passed to every ad request; created in the constructor and cleared by destroy.
	 */
	private Handler            handler  = null;
	private String             appKey   = null;
	/**
	 * Set only by onWindowVisibilityChanged; while false, refreshTask detaches the banner and
	 * neither countdown advances.
	 */
	private boolean            visible  = false;
	private RecevieAdListener  listener = null;
	/**
	 * Last ad passed to displayNextAd; refreshTask re-shows it and may decrement its refresh
	 * countdown.
	 */
	private AdEntity           currentAd   = null;
	private static String      version = "1.1";	
    private AdBannerView       adBannerView  = null;
    private boolean            autoRefresh   = false;
    private Handler            timerHandler  = null;
    /**
     * Ticks left before a view-driven request; at one tick a second, 60 gives roughly a minute,
     * and it is reset to 60 after each request it triggers.
     */
    private int                refreshCountdown = 60;
    private Runnable           refreshTask = new Runnable() {
    	public final void run() {
    		// Hidden window: the banner is freed so nothing is held until the view is visible
    		// again.
    		if (visible == false && adBannerView != null) {
    			AdView.this.removeAllViews();
    			adBannerView.clear();
    			adBannerView = null;
    		}
    		else if (visible == true) {
    			if (adBannerView == null) {
    				adBannerView = AdBannerView.getInstance(context);
    			}
    			// indexOfChild == -1 means the banner is not a child yet, so it is shown and added
    			// once per attach rather than every second.
    			if (adBannerView != null && indexOfChild(adBannerView) == -1 && currentAd != null) {
    				try {
    					adBannerView.show(AdView.this, currentAd);
        				addView(adBannerView);
    				}
    				catch (IllegalStateException ex) {
    					AdView.this.removeAllViews();
    					timerHandler.removeCallbacks(this);
    				}
    			}
    		}
    		// A positive ad countdown drives the refresh: 3 becomes 2, then 1, then 0 on the third
    		// tick, which issues a request; once it is 0 this branch no longer matches and the
    		// 60-tick countdown below takes over.
    		if (autoRefresh == true && visible == true && currentAd != null && currentAd.getRefreshCountdown() > 0) {	// 广告活动刷新倒计时
    			int countdown = currentAd.getRefreshCountdown();
    			countdown--;
    			currentAd.setRefreshCountdown(countdown);
    			if (countdown == 0) {
    				AdRequestManager.getInstance(context).requestAd(AdView.this, handler);
    			}
    		}
    		else if (autoRefresh == true && visible == true) {	// SDK刷新倒计时
    			// Pre-decrement: starting at 60, the request fires on the 60th tick, then the
    			// counter restarts at 60.
    			if (--refreshCountdown == 0) {
    				AdRequestManager.getInstance(context).requestAd(AdView.this, handler);
    				refreshCountdown = 60;
    			}
    		}
    		// Reposting keeps the loop alive; after destroy nulls timerHandler, a run does not
    		// repost.
    		if (timerHandler != null) {
    			timerHandler.postDelayed(refreshTask, 1000);
			}
    	}
    };

	public AdView(Context context) {
		this(context, null, 0);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		this.currentAd = null;
		this.context = context;
		this.handler = new Handler();
        SdkInitializer.init(context, 3);
	}	
	
	///////////////////////////////////////////////////////
	// 
	//    public methods
	//
    ///////////////////////////////////////////////////////
	
	/**
	 * 销毁方法，释放资源
	 */
	public final void destroy() {	
		this.context = null;
		this.handler = null;
		this.currentAd = null;
		this.adBannerView = null;
		if (this.timerHandler != null && this.refreshTask != null) {
			this.timerHandler.removeCallbacks(refreshTask);
		}
		this.timerHandler = null;
		this.refreshTask = null;
	}
	
	/**
	 * 获取当前sdk版本号
	 */
	public static String getVersion() {
		return version;
	}
	
	/**
	 * 通过appkey获取广告并展示，并设置是否重获广告.
	 * @param appKey     开发者身份验证Key
	 * @param start      是否自动重获广告
	 */	
	public final void setAppKey(String appKey, boolean start) {
		this.appKey = appKey;
		this.autoRefresh = start;
		// A request is issued on every call, but the tick loop starts only on the first call,
		// because timerHandler stays non-null afterwards; a repeat call just updates the key and
		// autoRefresh.
		AdRequestManager.getInstance(context).requestAd(this, handler);
		if (this.timerHandler == null) {
			this.timerHandler = new Handler();
			this.timerHandler.post(refreshTask);
		}
	}
	
	/**
	 * 立即重新请求广告，并关闭自动重获广告.
	 */
	public final void refreshAd() {
		// Both countdowns stop, so this manual request is not followed by automatic ones until
		// restartAdAutoRefresh or setAppKey.
		this.autoRefresh = false;
		AdRequestManager.getInstance(context).requestAd(this, handler);
	}
	
	public final void pauseAdAutoRefresh() {
		this.autoRefresh = false;
	}
	
	public final void restartAdAutoRefresh() {
		this.autoRefresh = true;
	}
	
	///////////////////////////////////////////////////////
	// 
	//    private package methods
	//
    ///////////////////////////////////////////////////////
	
	/**
	 * 设置广告点击.
	 * @param result         请求结果
	 * @param adData         广告对象
	 * @param forwardURL     跳转地址
	 */
	final void performAdManagerAddClickResp(int result, AdEntity adData, String forwardURL) {
		AdRequestManager.getInstance(context).addClick(this, result, adData, forwardURL);
	}
	
	/**
	 * 请求结果通知. 
	 * @param ad             广告数据对象
	 */
	final void displayNextAd(AdEntity ad) {
		// A null ad counts as a failed request; the previous ad stays current.
		if (ad == null) {
			if (listener != null) {
				listener.onFailedToRecevieAd(AdView.this);
			}
			return ;
		}
    	this.currentAd = ad;
    	try {
			if (adBannerView != null) {
				this.removeView(adBannerView);
				adBannerView.clearFocus();
			}
			// context is null after destroy, so a result arriving then is reported as a failure
			// instead of being displayed.
			if (context == null) {
				if (listener != null) {
					listener.onFailedToRecevieAd(AdView.this);
				}
				return ;
			}
    		this.adBannerView = AdBannerView.getInstance(context);
    		adBannerView.show(AdView.this, ad);
    		this.addView(adBannerView);
            if (listener == null) {
            	return ;
            }
            listener.onSucessedRecevieAd(AdView.this);
		} catch (IllegalStateException ex) {
			// On failure all children are removed and the banner dropped, so refreshTask obtains a
			// new one on its next visible tick.
			Log.e("IllegalStateException", "errorMessage > " + ex.getMessage());
			this.removeAllViews();
	        this.adBannerView.clear();
	        this.adBannerView = null;
		}
	}

    /**
     * 可视属性改变通知回调方法.
     * 
     */
    protected final void onWindowVisibilityChanged (int visibility) {
    	// Hidden states drop the banner at once; VISIBLE only sets the flag, and refreshTask
    	// re-attaches the banner on its next tick.
    	switch (visibility) {
			case View.VISIBLE:  {
				visible = true;
				break;
			}
			case View.INVISIBLE:
			case View.GONE:{
				visible = false;
				this.removeAllViews();
				adBannerView = null;
				break;
			}
			default: break;
		}
    }	

	///////////////////////////////////////////////////////
	// 
	//    public getter and setter
	//
    ///////////////////////////////////////////////////////

	public final String getAppKey() {
		return appKey;
	}
	
	/**
	 * 通过appkey获取广告并展示，默认自动重获广告.
	 * @param appKey     开发者身份验证Key
	 */	
	public final void setAppKey(String appKey) {
		this.setAppKey(appKey, true);
	}
	
	/**
	 * 设置广告数据请求监听器.
	 * @param listener       广告展示通知接口
	 */
	public final void setRecevieAdListener(RecevieAdListener listener) { 
		this.listener = listener; 
	}
}
