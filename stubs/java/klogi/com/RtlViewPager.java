/*
 * Stand-in for the RtlViewPager library view (klogi.com.RtlViewPager), which is not served from
 * any Maven repository: a plain support-library ViewPager under that name, with the constructors
 * the layouts need. The app only calls ViewPager's own members on it.
 */
package klogi.com;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
