/*
 * Shows a modal alert with a status icon, title, message and close button, inflated from the
 * nordarex_custom_dialog layout. getInstance builds a new helper on every call; the helper holds
 * only the Activity that owns the dialog. The four-argument show and showConnectionError both
 * delegate to the five-argument show.
 */
package nordarex.com.pay_lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.R;

public class NordaRex_CustomDialogUtil {

    private static NordaRex_CustomDialogUtil instance;
    private Activity activity;

    public NordaRex_CustomDialogUtil(Activity activity) {
        this.activity = activity;
    }

    public static NordaRex_CustomDialogUtil getInstance(Activity activity) {
        return new NordaRex_CustomDialogUtil(activity);
    }

    public void show(String title, String message, String btnText, boolean error, boolean shouldShowXIcon) {
        // The transparent window background leaves only the inflated layout visible.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nordarex_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView icon = (ImageView) dialog.findViewById(R.id.imageView);
        ImageView xIcon = (ImageView) dialog.findViewById(R.id.iv_close_alert);
        // The X icon only dismisses the dialog; the caller is not notified.
        xIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
        TextView tvBtnClose = (TextView) dialog.findViewById(R.id.btn_close_modal_text);

        // The error flag picks the error drawable, otherwise the check drawable.
        if (error) {
            icon.setImageResource(R.drawable.nordarex_wizard_icon_error);
        } else {
            icon.setImageResource(R.drawable.nordarex_wizard_icon_check);
        }

        // With the X icon shown, the status icon is hidden, so the error flag then has no visible
        // effect; without it the X icon keeps whatever visibility the layout gives it.
        if (shouldShowXIcon) {
            icon.setVisibility(View.GONE);
            xIcon.setVisibility(View.VISIBLE);
        }

        tvTitle.setText(title);
        tvMessage.setText(message);
        tvBtnClose.setText(btnText);

        FrameLayout btnClose = (FrameLayout) dialog.findViewById(R.id.btn_close_modal);
        // Like the X icon, the button only dismisses the dialog and reports nothing back.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void show(String title, String message, String btnText, boolean error) {
        this.show(title, message, btnText, error, false);
    }

    public void showConnectionError() {
        // Shows fixed Portuguese connection-error text, always flagged as an error.
        this.show("Erro ao se conectar com o servidor", "Verifique sua conexão e tente novamente.", "Ok", true);
    }
}
