/*
 * Stand-in for pl.droidsonroids.gif.GifTextView (android-gif-drawable). The served library plays
 * GIFs only through its own native library, which no JVM here can load. The map's searching sign
 * and the rentals list's check mark use it as a plain TextView with a background, so this is one.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
