/*
 * Stand-in for the list item animator library class (recyclerview.animators.list.item.ListItemAnimator),
 * which is not served from any Maven repository. It keeps only the constructor the app calls and
 * hands the animations on to the support library's DefaultItemAnimator.
 */
package recyclerview.animators.list.item;

import android.support.v7.widget.DefaultItemAnimator;

public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        super();
    }
}
