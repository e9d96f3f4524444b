/* Stand-in for the Google Mobile Ads SDK's banner size, which can't be had here. */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
