/*
 * Plays the shake_error animation from resources on the given view, loading it with the
 * application context.
 */
package com.qualadex.vkontakte.attachment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

public class ShareHelper {
    public static void shakeView(View v)
    {
        Animation shake = AnimationUtils.loadAnimation(Program.getAppContext(), R.anim.shake_error);
        v.startAnimation(shake);
    }
}
