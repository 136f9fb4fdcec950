/*
 * Shows a full-width dialog prefilled with the given name. Save puts the typed text in the
 * caller's Message as obj and the chosen category in arg1, sends the Message to its target and
 * closes the dialog. Cancel only closes, so the Message is never sent.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zenderen.voicerecorder.gabriels.R;

/**
 * Asks for the name and category of a cut. Save answers with obj = the name and arg1 = 0 music,
 * 1 alarm, 2 notification or 3 ringtone; cancel answers nothing.
 */
public class RenameDialog extends Dialog {

    public RenameDialog(Context context, Resources resources, String name, final Message response) {
        super(context, R.style.Theme_Dialog);
        setContentView(R.layout.dialog_save_cut);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(resources.getString(R.string.cut_save_title));
        final EditText nameText = (EditText) findViewById(R.id.et_cut_name);
        nameText.setText(name);
        final RadioGroup category = (RadioGroup) findViewById(R.id.rg_cut_type);
        findViewById(R.id.btn_cut_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = category.getCheckedRadioButtonId();
                response.obj = nameText.getText().toString();
                // Any other id gives 0, including -1 when no button is checked; for example, the
                // ringtone button gives arg1 = 3.
                response.arg1 = checked == R.id.rb_cut_alarm ? 1
                        : checked == R.id.rb_cut_notification ? 2
                        : checked == R.id.rb_cut_ringtone ? 3 : 0;
                // Both fields are set before sending because the target reads them on delivery.
                response.sendToTarget();
                dismiss();
            }
        });
        findViewById(R.id.btn_cut_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
