/*
 * Shows a captcha prompt for an ApiError. It inflates the captcha layout into an AlertDialog,
 * loads the captcha image in the background, and passes the typed answer back through the error's
 * submitCaptcha. The answer is sent either by the keyboard's send action or by the dialog button;
 * cancelling calls the error's listener cancel instead. show sets the view fields and density
 * before calling loadCaptchaImage, whose callbacks use them, so that order must stay.
 */
package com.qualadex.vkontakte.api.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.LayoutIds;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ViewIds;
import com.qualadex.vkontakte.api.request.ImageExecutor;
import com.qualadex.vkontakte.api.request.ImageLoader;

public class CaptchaDialog {
    /**
     * Screen density, set in show and passed to the image loader as its scale.
     */
    private float density;
    private EditText captchaAnswer;
    private ImageView captchaImage;
    private ProgressBar progressBar;
    /**
     * The error that carries the captcha URL, receives the answer and holds the cancel listener.
     */
    private final ApiError host;

    public CaptchaDialog(ApiError error){
        host = error;
    }

    private void loadCaptchaImage(){
        try{
            ImageLoader loader = new ImageLoader(host.captchaUrl);
            loader.scale = density;
            loader.load(new ImageLoader.Callback() {
                @Override
                public void onLoaded(ImageLoader request, Bitmap bitmap) {
                    // On success the image replaces the spinner.
                    captchaImage.setImageBitmap(bitmap);
                    captchaImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(ImageLoader request, ApiError error) {
                    // A failed load is not retried; the spinner is hidden so the dialog stops
                    // showing progress.
                    progressBar.setVisibility(View.GONE);
                }
            });
            ImageExecutor.execute(loader);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void submitAnswer(){
        // A null Editable is sent as an empty answer.
        host.submitCaptcha(captchaAnswer.getText() != null ? captchaAnswer.getText().toString() : "");
    }

    public void show(){
        // A dialog needs an activity's window: does nothing when Session has no current activity,
        // so no captcha dialog appears and the listener is never called.
        Context context = Session.getCurrentActivity();
        if(context == null)
            return;

        View v = LayoutInflater.from(context).inflate(LayoutIds.captcha_dialog, null);
        captchaAnswer = v.findViewById(ViewIds.captchaAnswer);
        captchaImage = v.findViewById(ViewIds.imageView);
        progressBar = v.findViewById(ViewIds.progressBar);
        density = context.getResources().getDisplayMetrics().density;

        AlertDialog.Builder captchaDialog = new AlertDialog.Builder(context);
        captchaDialog.setView(v);
        final AlertDialog dialog = captchaDialog.create();
        captchaAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        captchaAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action submits; other editor actions return false and get the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitAnswer();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });


        // The OK button is placed in the negative slot but submits like the send action.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                submitAnswer();
                dialog.dismiss();
            }
        });
        // Back or a touch outside the dialog cancels it. The error's listener.cancel is then
        // called and no answer is submitted.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                host.listener.cancel();
            }
        });

        // Starts the image load before showing the dialog; the callbacks update views that were
        // already found above.
        loadCaptchaImage();
        dialog.show();
    }
}
