/*
 * Plays the shake_error animation resource on a view, loading it with the application context on
 * each call.
 */
package app.attachments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

public class AnimationHelper {

    public static void shake(View view) {
        Animation shake = AnimationUtils.loadAnimation(Program.getAppContext(), R.anim.shake_error);
        view.startAnimation(shake);
    }
}
