/*
 * Click callback that passes the tapped View and its int position.
 */
package comm.mxbst.vlmampeql.interfaces;

import android.view.View;

public interface MaxQueueItemClickListener {
    void onItemClick(View v, int pos);
}
