/*
 * A Dialog whose keyboard handling makes Enter click the layout's buttonSave when it has one, and
 * makes Escape dismiss the dialog. All other keys get the default dialog handling.
 */
package com.sytelor.gemini.data;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.Button;

public class NewLabelDialog extends Dialog {
    public NewLabelDialog(Context context) {
        super(context);
    }

    public NewLabelDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        int kc = event.getKeyCode();
        if(kc == KeyEvent.KEYCODE_ENTER) {
            // Enter acts on key down and consumes the matching key up, so one press clicks Save
            // once.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            Button save = (Button)findViewById(R.id.buttonSave);
            if(save != null) {
                save.performClick();
                return true;
            }
            return true;
        }
        else if (kc == KeyEvent.KEYCODE_ESCAPE) {
            dismiss();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
