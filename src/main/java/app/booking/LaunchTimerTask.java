/*
 * Fires once after the splash delay on the Timer's background thread, and posts the login check to
 * the UI thread.
 */
package app.booking;

import java.util.TimerTask;

class LaunchTimerTask extends TimerTask {

    final SplashFragment fragment;

    LaunchTimerTask(SplashFragment f) {
        fragment = f;
    }

    public void run() {

        fragment.getActivity().runOnUiThread(new LoginCheckRunnable(this));

    }
}
