/*
 * Hands the given intent to i0.a_2, obtained for the application-wide context.
 */
package app.resources;

import android.content.Intent;

import com.qualadex.vkontakte.Program;

public class IntentSender {

	public static void send(Intent intent){
		i0.a_2.b(Program.getAppContext()).d(intent);
	}

}
