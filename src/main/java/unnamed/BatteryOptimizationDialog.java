/*
 * Builds and shows a titleless dialog from the request-battery-optimization layout; its OK button
 * opens PermissionGuideActivity and then dismisses the dialog. The dialog is already showing when
 * it is returned, so callers only keep it to dismiss it later.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.guide.PermissionGuideActivity;

/**
 * A dialog used for quick guide permissions
 */
public class BatteryOptimizationDialog {
    public static Dialog show(final Context context){
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A zero colour is fully transparent, so only the layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_request_battery_optimization);
        TextView okBtn = (TextView) dialog.findViewById(R.id.btn_ok);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, PermissionGuideActivity.class));
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
