/*
 * Shows one ad entity as a single reused banner view: an image, rotating text, or both, plus a
 * label giving the distance from the device to the ad's coordinates and a pull handle that closes
 * itself again. show() removes the old children and builds new ones for the entity's display type.
 * For text types it starts a Timer whose task posts message 0 to messageHandler, which cycles the
 * entity's text list. It also registers the view as a GPS LocationListener so that
 * onLocationChanged can refresh the distance label. A click on the banner sends an intent chosen
 * by the entity's action type, then reports the click to the AdView passed to show(). clear()
 * stops the timer and the location updates and drops the singleton, so the next getInstance()
 * builds a new view.
 */
package net.talveto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import net.talveto.entity.AdEntity;
import net.talveto.utils.DeviceInfo;
import net.talveto.utils.NetworkHelper;
import net.talveto.widget.DrawerHandle;

import org.apache.http.client.ClientProtocolException;

/**
 * The view implements LocationListener so that requestLocation() can register the view itself. The
 * location registration and the Timer both belong to this instance and keep running until show()
 * or clear() cancels them.
 */
public final class AdBannerView extends RelativeLayout implements LocationListener, Serializable {
    /**
     * Static width, recomputed on every getInstance() call from the context given there. It sets
     * the width of the whole banner and of the type-2 text line.
     */
    private static int screenWidth;
    private SlidingDrawer slidingDrawer;
    private ImageView adImage;
    private TextView rotatingText;
    private TextView distanceText;

    private LocationManager locationManager;

    private Context context;
    /**
     * Singleton slot; only clear() resets it to null.
     */
    private static AdBannerView instance;
    private AdEntity entity;
    /**
     * Counts rotation ticks and is never reset in the code shown, so a new entity continues from
     * the previous count.
     */
    private int rotationIndex;
    /**
     * show() cancels and replaces the timer and task for display types 2 and 3, and clear()
     * cancels them.
     */
    private Timer rotateTimer;
    private TimerTask rotateTask;
    /**
     * Receives the click report from the banner's click listener; set on each show().
     */
    private AdView adView;

    /**
     * AdBannerView Constructor
     *
     * @param context The context of the application
     */
    private AdBannerView(Context context) {
        this(context, null, 0);
    }

    private AdBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);
        this.context = context;
    }

    public final AdView getAdView(){
    	return adView;
    }
    
    /**
     * The context is used to construct the view only on the first call. Later calls return that
     * same view but still recompute screenWidth from the context they are given.
     */
    public static AdBannerView getInstance(Context context) {
        if (instance == null) {
            instance = new AdBannerView(context);
        }
        screenWidth = DeviceInfo.getScreenMetrics(context).getWidth();
        return instance;
    }

    /**
     * 展开显示广告详细内容 添加侧滑控件和点击事件
     *
     * @param entity
     */
    public final void show(AdView adView, AdEntity entity) {
        // Made visible first; the default branch below hides the view again for an unknown display
        // type.
        this.setVisibility(VISIBLE);

        this.adView = adView;
        this.entity = entity;
        // Drops the previous location registration before rebuilding, so an earlier show() does
        // not keep updating a label that is about to be replaced.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
        this.removeAllViewsInLayout();
        // Display type 1 is an image, 2 is rotating text and 3 is image plus text; any other type
        // hides the banner. The close handle and click listener below are attached in every case,
        // including the default one.
        switch (entity.getDisplayType()) {
            case 1:
                // 设置广告大类为图片广告的布局
                try {
                    this.removeAllViews();

                    adImage = new ImageView(context);
                    adImage.setId(R.id.bannerImage);
                    // If loading the drawable throws, the catches below log the error and break
                    // before anything from this case is added.
                    adImage.setBackgroundDrawable(NetworkHelper.getInstance().loadDrawable(context, entity.getImageUrl()));

                    // The image takes exactly the entity's width and height and is centered in the
                    // banner.
                    LayoutParams imageParams = new LayoutParams(entity.getWidth(), entity.getHeight());
                    imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    this.addView(adImage, imageParams);

                    distanceText = new TextView(context);
                    distanceText.setId(R.id.bannerDistance);
                    // A distance is shown only when both ad coordinates are non-NaN and non-zero.
                    // requestLocation() also registers for GPS updates, so onLocationChanged
                    // refreshes the label later. In this case a location failure goes to the outer
                    // catches, and the distance label is not added.
                    if (!Double.isNaN(entity.getLatitude())
                            && !Double.isNaN(entity.getLongitude())
                            && entity.getLatitude() != 0 && entity.getLongitude() != 0) {
                        distanceText.setText(formatDistance(distanceTo(requestLocation(context))));
                    }

                    distanceText.setTextColor(Color.BLACK);
                    LayoutParams distanceParams = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // Margins are in pixels: 6 from the top and 6 from the right edge.
                    distanceParams.setMargins(0, 6, 6, 0);
                    this.addView(distanceText, distanceParams);

                    break;
                } catch (ClientProtocolException e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (IllegalStateException e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                }
            case 2:
                // 设置广告大类为文字广告的布局，滚屏文字
                this.removeAllViews();

                rotatingText = new TextView(context);
                rotatingText.setId(R.id.bannerText);
                rotatingText.setTextColor(Color.BLACK);
                try {
                    // Cancels any earlier timer so that only one timer posts rotation ticks.
                    if (rotateTimer != null)
                        rotateTimer.cancel();
                    if (rotateTask != null)
                        rotateTask.cancel();
                    rotateTimer = new Timer();
                    rotateTask = new TimerTask() {
                        @Override
                        public void run() {

                            // The TimerTask runs on the Timer's own thread, so it only posts to
                            // the handler, which changes the TextView on the handler's looper
                            // thread.
                            messageHandler.sendEmptyMessage(0);
                        }
                    };
                    // The first tick comes after 100 ms and the next every 6000 ms, so each text
                    // stays about six seconds.
                    rotateTimer.schedule(rotateTask, 100L, 6000L);
                } catch (Exception e) {
                    Log.e("AdDisplay", "errorMessage > " + e.getMessage());
                }

                rotatingText.setTextColor(Color.BLACK);
                // The text spans the full screen width recorded by getInstance().
                LayoutParams rotatingParams = new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);

                rotatingParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                rotatingParams.setMargins(6, 6, 6, 6);
                this.addView(rotatingText, rotatingParams);

                distanceText = new TextView(context);
                distanceText.setId(R.id.bannerDistance);
                // Here location errors are caught locally, so the distance label is still added,
                // left empty.
                try {
                    if (!Double.isNaN(entity.getLatitude())
                            && !Double.isNaN(entity.getLongitude())
                            && entity.getLatitude() != 0 && entity.getLongitude() != 0) {
                        distanceText.setText(formatDistance(distanceTo(requestLocation(context))));
                    }
                } catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
                distanceText.setTextColor(Color.BLACK);
                LayoutParams imgDistanceParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imgDistanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imgDistanceParams.setMargins(0, 6, 6, 0);
                this.addView(distanceText, imgDistanceParams);

                break;
            case 3:
                // 设置广告大类为图文并茂广告的布局
                try {
                    this.removeAllViews();

                    adImage = new ImageView(context);
                    adImage.setId(R.id.bannerImage);
                    adImage.setBackgroundDrawable(NetworkHelper.getInstance().loadDrawable(context, entity.getImageUrl()));

                    // 新建LayoutParams 用于强制高宽
                    LayoutParams bothImageParams = new LayoutParams(entity.getWidth() - 4, entity.getHeight() - 4);
                    bothImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    bothImageParams.setMargins(2, 2, 0, 0);
                    this.addView(adImage, bothImageParams);

                    distanceText = new TextView(context);
                    distanceText.setId(R.id.bannerDistance);
                    try {
                        if (!Double.isNaN(entity.getLatitude())
                                && !Double.isNaN(entity.getLongitude())
                                && entity.getLatitude() != 0 && entity.getLongitude() != 0) {
                            distanceText.setText(formatDistance(distanceTo(requestLocation(context))));
                        }
                    } catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

                    distanceText.setTextColor(Color.BLACK);
                    LayoutParams bothDistanceToImageParams = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    bothDistanceToImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    bothDistanceToImageParams.setMargins(0, 6, 6, 0);
                    this.addView(distanceText, bothDistanceToImageParams);


                    rotatingText = new TextView(context);
                    rotatingText.setId(R.id.bannerText);
                    rotatingText.setTextColor(Color.BLACK);
                    try {
                        if (rotateTimer != null)
                            rotateTimer.cancel();
                        if (rotateTask != null)
                            rotateTask.cancel();
                        rotateTimer = new Timer();
                        rotateTask = new TimerTask() {
                            @Override
                            public void run() {

                                messageHandler.sendEmptyMessage(0);
                            }
                        };
                        rotateTimer.schedule(rotateTask, 100L, 6000L);
                    } catch (Exception e) {
                        Log.e("AdDisplay", "errorMessage > " + e.getMessage());
                    }

                    LayoutParams bothRotatingParams = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
// 控制文字位置
                    bothRotatingParams.addRule(RelativeLayout.RIGHT_OF, R.id.bannerImage);
                    bothRotatingParams.addRule(RelativeLayout.LEFT_OF, R.id.bannerDistance);
                    bothRotatingParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    bothRotatingParams.setMargins(6, 6, 6, 6);
                    this.addView(rotatingText, bothRotatingParams);
                    break;
                } catch (ClientProtocolException e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (IllegalStateException e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    Log.e("display", "errorMessage > " + e.getMessage());
                    e.printStackTrace();
                    break;
                }
            // Unknown display types hide the banner, but the code after the switch still attaches
            // the handle, layout params and click listener.
            default:
                this.setVisibility(GONE);
                break;
        }

        // 设置关闭广告界面按钮（从上面往下拉）
        closeButton = new DrawerHandle(context);
        //点击后展开，4秒后仍展开则收起
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeButton.expand();
                // Each click starts a thread that sleeps 4 s. If the handle is still expanded
                // then, the thread posts message 1 so that collapse() runs on the handler's
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(4000);
                            if (closeButton != null && closeButton.isExpanded()) {
                                messageHandler.sendEmptyMessage(1);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        LayoutParams closeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(closeButton, closeParams);

// 整个的位置控制
        LayoutParams layoutParams = null;
        // A height of zero or less falls back to 50 pixels; the width is always screenWidth.
        if (entity.getHeight() > 0) {
            layoutParams = new LayoutParams(screenWidth, entity.getHeight());
        } else {
            layoutParams = new LayoutParams(screenWidth, 50);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These are the banner's own layout params, centered in its parent.
        this.setLayoutParams(layoutParams);

        this.setClickable(true);
        this.setFocusable(true);
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String targetURL = "";
                // Action types 1001, 1005, 1006 and 2002 open WebViewActivity, 1002 dials, 1003
                // composes an SMS, 1004 composes an email and 2003 plays a video. Any other type
                // starts nothing. Each case reads its data from getActionParams() by position, so
                // the list must hold as many items as the case reads.
                switch (AdBannerView.this.entity.getActionType()) {
                    case 1001:
                    case 1005:
                    case 1006:
                    case 2002: {
                        Intent intent = new Intent(context,
                                WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        // The first action parameter is the URL. The whole entity is also passed
                        // as a Serializable extra.
                        targetURL = AdBannerView.this.entity.getActionParams().get(0);
                        bundle.putString(
                                "url", targetURL);
                        bundle.putSerializable("ad", AdBannerView.this.entity);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        break;
                    }
                    case 1002:
                        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + AdBannerView.this.entity.getActionParams().get(0)));
                        context.startActivity(callIntent);
                        break;
                    case 1003:
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
                                .parse("sms:"
                                        + AdBannerView.this.entity.getActionParams().get(0)));
                        // For SMS, parameter 0 is the number and parameter 1 is the message body.
                        sendIntent.putExtra("sms_body", AdBannerView.this.entity
                                .getActionParams().get(1));
                        context.startActivity(sendIntent);
                        break;
                    case 1004:
                        Uri uri = Uri.parse("mailto:");
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        // For email, parameters 0, 1 and 2 are the recipient, the subject and the
                        // body; the chooser lets the user pick a mail app.
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[] {AdBannerView.this.entity.getActionParams().get(0)});
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                AdBannerView.this.entity.getActionParams().get(1));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                AdBannerView.this.entity.getActionParams().get(2));
                        context.startActivity(Intent.createChooser(emailIntent,
                                "选择邮件客户端"));
                        break;
                    case 2003:
                        targetURL = AdBannerView.this.entity.getActionParams().get(0);
                        Uri playVideoUri = Uri.parse(targetURL);
                        Intent playVideoIntent = new Intent(
                                Intent.ACTION_VIEW, playVideoUri);
                        playVideoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playVideoIntent.setType("video/*");
                        // Intent.setType clears any data URI, so setDataAndType is the call that
                        // sets both the URI and the MIME type.
                        playVideoIntent.setDataAndType(playVideoUri, "video/*");
                        context.startActivity(playVideoIntent);
                        break;
                }
                // Reached after every action type, even unmatched ones. targetURL is set only for
                // the web and video cases and stays empty for the others. If startActivity throws,
                // this report is skipped.
                AdBannerView.this.adView.performAdManagerAddClickResp(0, AdBannerView.this.entity, targetURL);
            }
        });
    }

    /**
     * Created with the looper of the thread that constructs the view. Message 0 advances the
     * rotating text, and message 1 collapses the close handle.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Returns early after clear() or for an empty text list, so late timer ticks do
                // nothing.
                if (rotatingText == null || entity == null || entity.getTextList() == null || entity.getTextList().size() <= 0) {
                    return;
                }
                // Chooses the text by index modulo list size: with 3 texts, index 7 gives 7 % 3 =
                // 1, the second text.
                rotatingText.setText(entity.getTextList().get(rotationIndex % entity.getTextList().size()));
                rotationIndex++;
            } else if (msg.what == 1) {
                if (closeButton == null) {
                    return;
                }
                closeButton.collapse();
            }
        }
    };

    /**
     * Stops the rotation timer and the location updates and forgets the singleton, so the next
     * getInstance() builds a fresh view.
     */
    public final void clear() {
        // The entity, adView and closeButton are kept; only the child views, the timer and the
        // location registration are released.
        slidingDrawer = null;
        adImage = null;
        rotatingText = null;
        distanceText = null;

        if (rotateTimer != null) {
            rotateTimer.cancel();
            rotateTimer = null;
        }
        if (rotateTask != null) {
            rotateTask.cancel();
            rotateTask = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        instance = null;
    }

    DrawerHandle closeButton;

    /**
     * Returns the great-circle distance in whole meters using the spherical law of cosines, with
     * an Earth radius of 6371 km and degrees converted to radians by pi/180. It returns 0 for a
     * null location, NaN ad coordinates or an ad at 0,0. For example, two points one degree of
     * latitude apart on the same meridian give about 111.19 km, so about 111195 m.
     */
    private int distanceTo(Location location) {
        if (location != null) {
            if (Double.isNaN(entity.getLatitude()) || Double.isNaN(entity.getLongitude())) {
                return 0;
            } else if (entity.getLatitude() == 0d && entity.getLongitude() == 0d) {
                return 0;
            } else {
                double dR = 6371;

                double x1 = entity.getLatitude() * 0.0174532925199433;
                double x2 = location.getLatitude() * 0.0174532925199433;
                double y1 = entity.getLongitude() * 0.0174532925199433;
                double y2 = location.getLongitude() * 0.0174532925199433;
                double dDistance = Math.acos(Math.sin(x1) * Math.sin(x2)
                        + Math.cos(x1) * Math.cos(x2) * Math.cos(y2 - y1))
                        * dR;

                // Kilometers are multiplied by 1000 and truncated, not rounded, to whole meters.
                return (int) (dDistance * 1000);
            }

        } else {
            return 0;
        }
    }


    /**
     * Distances over 1000 m become whole kilometers by integer division: 111195 gives "111" +
     * newline + "Km". Values from 1 to 1000 stay in meters, so 1000 gives "1000" + newline + "m".
     * Zero or less gives an empty string, which leaves the label blank.
     */
    private static String formatDistance(int d) {
        StringBuffer distance = new StringBuffer();

        if (d > 1000) {
            distance.append(d / 1000);
            distance.append("\n");
            distance.append("Km");

        } else if (d > 0) {
            distance.append(d);
            distance.append("\n");
            distance.append("m");
        }
        return distance.toString();

    }

    /**
     * Replaces any earlier registration so that only one listener is active. It asks for GPS
     * updates at most every 10 s or 10 m, and returns the last known location from the best
     * enabled provider with default criteria. If no location is cached, that result is null and
     * the distance shows as blank.
     */
    private Location requestLocation(Context context) throws NullPointerException, Exception {
        if (locationManager != null) {// 防止同时多个LOCATIONLISTERNER
            locationManager.removeUpdates(this);
        }
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 注册监听函数
        locationManager
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000,
                        10.0f, AdBannerView.this);

        // 寻找最优位置服务
        Criteria mCriteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(mCriteria, true);

        return locationManager
                .getLastKnownLocation(bestProvider);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        if (entity == null) {
            return;
        }
        if (Double.isNaN(entity.getLatitude()) || Double.isNaN(entity.getLongitude())) {
            return;
        } else if (entity.getLatitude() == 0d && entity.getLongitude() == 0d) {
            return;
        } else {
            // The label is null after clear().
            if (distanceText != null) {
                distanceText.setText(formatDistance(distanceTo(location)));
            }
        }
    }

    /**
     * Provider and status changes are ignored; only new fixes affect the banner.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
