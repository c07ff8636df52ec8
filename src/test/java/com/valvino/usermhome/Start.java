// The start, no test: Robolectric, the host here, starts MainActivity as Android starts the launcher
// activity, runs the main looper while the update answer comes in and prints what the screen shows.
package com.valvino.usermhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// JUnitCore runs the start test under the Robolectric runner, then ends the JVM with the
		// result as its exit status.
		JUnitCore.main(Start.class.getName());
	}

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Thirty rounds of 100 ms give the update answer three seconds, with no early stop when a
		// dialog appears.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Prints the URL the WebView was last asked to load, or null if it loaded none.
		System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Every shown dialog is taken to be an AlertDialog with both buttons.
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | "
					+ alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
					+ alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		}
	}
}
