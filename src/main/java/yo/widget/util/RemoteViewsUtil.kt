/*
 * Sets a view's background colour or image tint inside RemoteViews by naming the view method that
 * the views call with the colour.
 */
package yo.widget.util

import android.widget.RemoteViews

object RemoteViewsUtil {
    fun setBackgroundColor(view: RemoteViews, id: Int, color: Int) = view.setInt(id, "setBackgroundColor", color)

    fun setImageColor(view: RemoteViews, id: Int, color: Int) = view.setInt(id, "setColorFilter", color)
}
