/*
 * The program as it starts on a device whose settings already point at the stand-ins: a new API
 * stand-in and the exchange's backend stand-in are started and stored in the host settings before
 * the program's own start reads them (its start sets up the backend's client, which can be set up
 * once a process, so the one a run before left is let go first). Tests use it through
 * @Config(application = ExchangeProgram.class) and read the API stand-in from api.
 */
package apistub;

import android.preference.PreferenceManager;

import com.parse.Parse;
import com.qualadex.vkontakte.Program;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ExchangeProgram extends Program {
    public static ApiStub api;

    @Override
    public void onCreate() {
        api = ApiStub.start();
        Host.useStub(this, api);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_parse_server", ParseStub.start(api)).commit();
        try {
            // The queue of the run before belongs to a context that is gone: it is dropped, not stopped.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
