/*
 * Manages a single banner and interstitial ad for the Unity game using the Google Mobile Ads SDK.
 * It reaches the running activity through reflection on the Unity player class. instance() creates
 * the singleton, and initialize() must run before anything is shown: it loads the fade animations
 * and, on the UI thread, builds the banner and the interstitial object. showBanner fades the
 * banner in or out. loadInterstitial and showInterstitial fetch and display a full-screen ad, with
 * at least two minutes between displays. The host activity forwards pause, resume and destroy to
 * the banner.
 */
package com.dratero.volleyballislandfree;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

public class AdActivity {
	public static AdActivity instance;
	/**
	 * Minimum gap between interstitial displays, in milliseconds: 2 × 60 × 1000 = 120000.
	 */
	public static final int MIN_INTERSTITIAL_AD_INTERVAL = 2 * 60 * 1000; // 2 minutes

	private LinearLayout wrapperLayout;
    AdView adView;
    InterstitialAd interstitialAd;
    boolean firstBannerLoaded;
    /**
     * Wall-clock time in milliseconds of the last interstitial shown; 0 means none has been shown
     * yet, which lets the first one through immediately.
     */
    long lastInterstitialShown;
    private boolean initialized;
    Animation fadeInAnim;
    Animation fadeOutAnim;
    
    private static Class<?> unityPlayerClass;
    /**
     * Static field read by reflection; it stays null when the lookup fails, and then
     * getCurrentActivity returns null.
     */
    private static Field currentActivityFieldUnityPlayer;

    /**
     * Creates the instance lazily and resolves the reflected field only on that first call; lookup
     * errors are swallowed, so an instance is returned even without a usable activity.
     */
    public static AdActivity instance() {
    	if(instance == null) {
    		try {
    			unityPlayerClass =Class.forName("com.unity3d.player.UnityPlayer");
    			currentActivityFieldUnityPlayer =unityPlayerClass.getField("currentActivity");
			} catch (NoSuchFieldException e) {
			} catch (ClassNotFoundException e) {
			}
    		catch (Exception e){
    			
    		}
    		
    		instance = new AdActivity();
    	}
    	return instance;
    }
    
    private Activity getCurrentActivity(){
    	if(currentActivityFieldUnityPlayer==null){
    		return null;
    	}
    	else{
    		try {
    			// The field is static, so Field.get ignores its object argument; any failure while
    			// reading it gives null.
    			return (Activity) currentActivityFieldUnityPlayer.get(unityPlayerClass);
    		} catch (Exception e) {
    			return null;
    		} 
    	}
    }
    
    /**
     * Pause, resume and destroy reach the banner only after prepareBanner has created it; before
     * then they do nothing.
     */
    public void onPause() {
    	if(adView!=null){
    		adView.pause();
    	}
    }
    
    public void onResume() {
    	if(adView!=null){
    		adView.resume();
    	}
    }

    public void onDestroy() {
    	if(adView!=null){
    		adView.destroy();
    	}
    }

    public void initialize() {
    	if(!initialized){
    		// The flag is set before any work, so a second call does nothing, and showBanner and
    		// showInterstitial return early until this has run.
    		initialized = true;
            
            // load animations
            fadeInAnim = AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.fade_in);
            fadeOutAnim = AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.fade_out);
            
            // hide the banner once it has faded out
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					if(wrapperLayout!=null)
						wrapperLayout.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
            });

    		// Ad objects and views are built on the UI thread, after initialize has returned, so
    		// adView and interstitialAd can still be null for a short time.
    		getCurrentActivity().runOnUiThread(new Runnable() {
    	        @TargetApi(Build.VERSION_CODES.FROYO)
    	        @Override
    	        public void run() {
    	            prepareBanner();
    	            prepareInterstitial();
    	        }
    	    });
    	}
    }
    
    public void prepareBanner(){
		// Both are null only on the first call, so the banner and its wrapper are created and
		// attached once.
		if(wrapperLayout == null && adView == null ){
    		wrapperLayout = new LinearLayout(getCurrentActivity());
    		adView = new AdView(getCurrentActivity());
    		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
    		adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdListener(new AdListener(){
            	@Override
        		public void onAdLoaded() {
            		super.onAdLoaded();
            		// The first successful load triggers exactly one more request; later loads add
            		// nothing here.
            		if(!firstBannerLoaded){
            			adView.loadAd(new AdRequest.Builder().build());
            			firstBannerLoaded = true;
            		}
            		
            	}
            });
            adView.loadAd(new AdRequest.Builder().build());
    		
    		if (wrapperLayout != null && adView !=null) {
                wrapperLayout.setVisibility(View.VISIBLE);
                wrapperLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                wrapperLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The wrapper fills the content area with bottom, centered gravity, so the
                // wrap-content banner sits at the bottom center over the existing content.
                getCurrentActivity().addContentView(wrapperLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
    	}
    }
    
    public void prepareInterstitial(){
    	// Creates the interstitial only once; it holds no ad until loadInterstitial requests one.
    	if(interstitialAd == null){
    		interstitialAd = new InterstitialAd(getCurrentActivity());
    		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
    	}
    }
    
    public void loadInterstitial(){
    	getCurrentActivity().runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.FROYO) @Override public void run() {
                // Skips the request while an ad is already loaded, so repeated calls don't replace
                // an ad that is waiting to be shown.
                if(interstitialAd!=null && !interstitialAd.isLoaded()) {
                	interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
    	});
    }
    
    public void showBanner(boolean show) {
        if(!initialized) return;

        // Showing resumes the banner and then fades it in. Hiding pauses it and fades it out, and
        // the animation listener sets the wrapper to GONE at the end.
        if(show) {
        	getCurrentActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
	                if(adView != null)
	                	adView.resume();
	                if (wrapperLayout != null) {
	                	wrapperLayout.setVisibility(View.VISIBLE);
	                	wrapperLayout.startAnimation(fadeInAnim);
	                }
                }
        	});
        } else {
        	getCurrentActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
	                if(adView!=null)
	                	adView.pause();
	                if(wrapperLayout!=null)
	                	wrapperLayout.startAnimation(fadeOutAnim);
	            }
        	});
        }
    }

    public void showInterstitial() {
        if(!initialized) return;

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
            	// The ad is shown only if it is loaded and either none has been shown yet or more
            	// than 120000 ms have passed. Example: shown at 1,000,000; at 1,100,000 the check
            	// 1,120,000 < 1,100,000 fails, so nothing is shown; at 1,130,000 it passes.
            	if(interstitialAd!=null && interstitialAd.isLoaded() && (lastInterstitialShown == 0 || lastInterstitialShown + MIN_INTERSTITIAL_AD_INTERVAL < System.currentTimeMillis())){
            		interstitialAd.show();
	                lastInterstitialShown = System.currentTimeMillis();
            	}
            }
        });
    }
}
