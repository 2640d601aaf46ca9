/*
 * Holds one static app id string that any class can reassign.
 */
package ads;

public class StartAppConfig {
    public static String appId = "YOUR_APP_ID";
}
