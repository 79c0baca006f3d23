// Stand-in for the SpotsDialog library (dmax.dialog), which no registry here serves: only the
// members this app calls. build() gives an AlertDialog with the message beside a spinning progress bar.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class SpotsDialog {

    public static class Builder {
        private Context mContext;
        private String mMessage;
        private int mTheme;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public AlertDialog build() {
            return new AlertDialog.Builder(mContext, mTheme)
                    .setMessage(mMessage)
                    .setView(new ProgressBar(mContext))
                    .create();
        }
    }
}
