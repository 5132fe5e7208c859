/*
 * Runs the splash screen under Robolectric and advances the main looper by 300 ms so that a
 * delayed hand-over due within that time can fire. It then checks that MainMenu was started and
 * the splash is finishing. Finally it builds MainMenu from that same intent and checks that the
 * status screen shows its header and a visible empty-list message.
 */
package dk.zalbenex.taxi.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import dk.pelvovia.Taxi.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainMenuOnTheStatusScreen() {
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		// getNextStartedActivity would return null if the splash screen waited longer than 300 ms,
		// and the next line would then throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());

		// Building MainMenu from the captured intent gives it whatever extras the splash screen
		// put there.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Order status", ((TextView) menu.findViewById(R.id.favorit_header)).getText().toString());
		TextView empty = menu.findViewById(R.id.favorites_empty);
		assertEquals("You have no orders", empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
