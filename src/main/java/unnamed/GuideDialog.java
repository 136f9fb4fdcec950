/*
 * Shows the cutter's guide as a full-width dialog. When it opens by itself, the "don't show again"
 * box is visible and each show() adds one to LaunchCounter's stored count. Pressing OK with the
 * box ticked stores the dismissed flag before closing. When the user opens it, the box is hidden
 * and nothing is recorded.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zenderen.voicerecorder.gabriels.R;

/**
 * How to use the cutter. Opened by the user it only informs; opened by itself it counts the
 * showing and offers "don't show again".
 */
public class GuideDialog extends Dialog {

    private final boolean openedByUser;

    public GuideDialog(Context context, boolean openedByUser) {
        super(context, R.style.Theme_Dialog);
        this.openedByUser = openedByUser;
        setContentView(R.layout.dialog_guide_cutter);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final CheckBox dontShow = (CheckBox) findViewById(R.id.cb_guide_dont_show);
        dontShow.setVisibility(openedByUser ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_guide_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dontShow.isChecked()) {
                    LaunchCounter.dismiss(getContext());
                }
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The count rises after super.show(), and only for showings that opened by themselves.
        if (!openedByUser) {
            LaunchCounter.increment(getContext());
        }
    }
}
