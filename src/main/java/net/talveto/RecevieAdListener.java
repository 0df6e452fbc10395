package net.talveto;

/**
 * 自定义广告监听接口.
 */
public interface RecevieAdListener {

	/**
	 * 监听广告触发成功状态. 
	 * @param adView         广告视图
	 */
    public void onSucessedRecevieAd(AdView adView);

	/**
	 * 监听广告触发失败状态. 
	 * @param adView         广告视图
	 */
    public void onFailedToRecevieAd(AdView adView);
}
