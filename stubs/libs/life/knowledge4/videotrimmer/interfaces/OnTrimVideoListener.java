// Stand-in for K4LVideoTrimmer 1.0 OnTrimVideoListener (life.knowledge4.videotrimmer.interfaces).
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void getResult(Uri uri);
    void cancelAction();
}
