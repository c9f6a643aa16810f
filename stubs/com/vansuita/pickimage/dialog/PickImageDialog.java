// Stands in for PickImageDialog of vansuita PickImage (not served): a dialog that takes a picture with the camera app or picks one from the gallery and hands it back as a PickResult.
package com.vansuita.pickimage.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.InputStream;

public class PickImageDialog extends DialogFragment {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    private PickSetup setup = new PickSetup();
    private IPickResult onPickResult;
    private IPickCancel onPickCancel;

    public static PickImageDialog build(PickSetup setup) {
        PickImageDialog dialog = new PickImageDialog();
        dialog.setup = setup;
        return dialog;
    }

    public PickImageDialog setOnPickResult(IPickResult onPickResult) {
        this.onPickResult = onPickResult;
        return this;
    }

    public PickImageDialog setOnPickCancel(IPickCancel onPickCancel) {
        this.onPickCancel = onPickCancel;
        return this;
    }

    /**
     * The library also hands results to an activity that implements IPickResult, but this stub
     * calls only the listener given to setOnPickResult, so with none set a picked image is
     * dropped.
     */
    public PickImageDialog show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), PickImageDialog.class.getName());
        return this;
    }

    /**
     * The choices are plain buttons, so the dialog stays open until the picked image arrives.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout choices = new LinearLayout(getContext());
        choices.setOrientation(LinearLayout.VERTICAL);
        choices.addView(choiceButton(setup.getCameraButtonText(), new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA));
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        choices.addView(choiceButton(setup.getGalleryButtonText(), gallery, REQUEST_GALLERY));

        return new AlertDialog.Builder(getContext())
                .setTitle(setup.getTitle())
                .setView(choices)
                .setNegativeButton(setup.getCancelText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onPickCancel != null) {
                            onPickCancel.onCancelClick();
                        }
                    }
                })
                .create();
    }

    private Button choiceButton(String text, final Intent intent, final int requestCode) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An app that declares the camera permission may open the camera app only once
                // the permission is granted.
                if (requestCode == REQUEST_CAMERA && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                } else {
                    startActivityForResult(intent, requestCode);
                }
            }
        });
        return button;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onPickCancel != null) {
            onPickCancel.onCancelClick();
        }
    }

    /**
     * The camera app returns a small picture in the "data" extra; the gallery returns the
     * image's address, which is read here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        Uri uri = null;
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // The library saves the camera photo to a file and returns it at full size with its
            // address, but this stub keeps only the thumbnail, so the uri stays null.
            bitmap = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
            uri = data.getData();
            try {
                InputStream stream = getContext().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            dismiss();
            if (onPickResult != null) {
                onPickResult.onPickResult(new PickResult(bitmap, uri));
            }
        }
    }
}
