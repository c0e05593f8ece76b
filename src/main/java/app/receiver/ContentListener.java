/*
 * Callback that receives the intent of each content-update broadcast.
 */
package app.receiver;

import android.content.Intent;

public interface ContentListener {
    void onContentChanged(Intent intent);
}
