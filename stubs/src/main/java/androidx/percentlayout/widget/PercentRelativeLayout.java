// Stand-in for androidx.percentlayout.widget.PercentRelativeLayout (androidx.percentlayout:percentlayout),
// which no served artifact provides. The app's layouts use it as a plain RelativeLayout root; percentage
// sizes (app:layout_widthPercent...) are not supported here.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A RelativeLayout under PercentRelativeLayout's name, inflatable from XML. */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
