// Plain stand-in for android-gif-drawable's GifImageView (its native decoder cannot load on this host):
// an ImageView that, like the library's view, decodes a URI's image itself (here as a still image).
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            setImageDrawable(Drawable.createFromStream(in, uri.toString()));
        } catch (IOException e) {
            super.setImageURI(uri);
        }
    }
}
