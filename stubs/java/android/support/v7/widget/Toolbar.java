/*
 * Stand-in for the Android support library's android.support.v7.widget.Toolbar
 * (appcompat-v7). The support library is served only from Google's Maven repository, not from
 * Maven Central. The layouts name this class and the activities cast to it; it is the
 * framework android.widget.Toolbar, with the constructors layout inflation uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework Toolbar, unlike the library's Toolbar, which is its own ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
