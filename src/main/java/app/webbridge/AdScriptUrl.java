package app.webbridge;

/**
 * The script MainActivity loads into every finished page: it reports each video src and each
 * source src, with the page title and address, to VideoSourceBridge (registered as "bridge").
 */
public class AdScriptUrl {
    public static String getUrl() {
        return "javascript:(function(){"
                + "var v=document.getElementsByTagName('video');"
                + "for(var i=0;i<v.length;i++){if(v[i].src)bridge.onVideoSrcItercept(v[i].src,document.title,location.href);}"
                + "var s=document.getElementsByTagName('source');"
                + "for(var j=0;j<s.length;j++){if(s[j].src)bridge.onVideoSourcesItercept(s[j].src,document.title,location.href);}"
                + "})()";
    }
}
