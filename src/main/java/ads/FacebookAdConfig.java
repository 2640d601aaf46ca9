/*
 * Holds two static placement id strings that any class can reassign.
 */
package ads;

public class FacebookAdConfig {
    public static String placementId = "YOUR_PLACEMENT_ID";
    public static String interstitialId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
}
