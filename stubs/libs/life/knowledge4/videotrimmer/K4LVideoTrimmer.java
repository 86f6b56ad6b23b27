// Stand-in for K4LVideoTrimmer 1.0 (life.knowledge4.videotrimmer.K4LVideoTrimmer): shows the video with the
// maximum length and its own Save and Cancel buttons. No served package trims video, so Save hands back the
// source Uri unchanged; Cancel calls cancelAction.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends LinearLayout {
    private final VideoView video;
    private final TextView info;
    private OnTrimVideoListener listener;
    private Uri source;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        video = new VideoView(context);
        info = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context), save = new Button(context);
        cancel.setText("Cancel");
        save.setText("Save");
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cancel.setOnClickListener(v -> {
            video.stopPlayback();
            if (listener != null) listener.cancelAction();
        });
        save.setOnClickListener(v -> {
            video.stopPlayback();
            if (listener != null && source != null) listener.getResult(source);
        });
    }

    public void setVideoURI(Uri uri) {
        source = uri;
        video.setVideoURI(uri);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /** The longest video kept, in seconds. */
    public void setMaxDuration(int seconds) {
        // This stub only shows the limit as a label and never enforces it. The library instead
        // stops the selectable range at this length, so here Save can hand back a video longer
        // than the maximum.
        info.setText("Max " + seconds + " s");
    }
}
