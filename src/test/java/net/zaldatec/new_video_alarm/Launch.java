package net.zaldatec.new_video_alarm;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android does (the manifest's launcher activity) against the stand-in server,
 * prints the text on screen and writes target/screen.png. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // Network calls go to the local stub server, so the launch needs no internet access.
        Screen.useStubServer();
        Activity activity = Screen.launch();
        System.out.println("==== " + activity.getClass().getSimpleName() + "\n" + Screen.text(activity) + "====");
        // Drawing real pixels relies on the NATIVE graphics mode set on the class.
        Screen.png(activity, new File("target/screen.png"));
    }
}
