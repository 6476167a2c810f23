/*
 * The start command (see the README): runs the program under Robolectric as its host would. It
 * starts the API stand-in, points the program's host settings at it, launches the manifest's
 * launcher activity, signs in through the stand-in's sign-in page, and shows the first screen the
 * program opens: its visible texts go to standard output and its picture to target/start/screen.png.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package apistub;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {
    @Test
    public void start() throws Exception {
        ApiStub stub = ApiStub.start();
        try {
            Activity activity = Host.startSignedIn(stub).get();
            Host.idle(1500);
            File picture = new File(System.getProperty("start.picture", "target/start/screen.png"));
            Host.picture(activity, picture);
            System.out.println("== " + activity.getTitle() + " ==");
            for (String text : Host.texts(activity.getWindow().getDecorView())) System.out.println(text);
            System.out.println("== picture: " + picture.getAbsolutePath() + " ==");
        } finally {
            stub.stop();
        }
    }
}
