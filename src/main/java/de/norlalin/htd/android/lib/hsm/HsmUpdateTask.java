/*
 * One-shot task, run on the Timer's thread, that moves the shared search time forward 30 seconds
 * and asks the result fragment for a refresh without a dialog. setResultScreen must be called
 * before scheduling, because run uses the fragment without a check.
 */
package de.norlalin.htd.android.lib.hsm;

import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

public class HsmUpdateTask extends TimerTask {
    private HsmResultFragment resultScreen = null;

    public void setResultScreen(HsmResultFragment resultScreen) {
        this.resultScreen = resultScreen;
    }

    @Override
    public void run() {
        Log.i("HSMUpdateTimerTask", "run()");

        Calendar time = JourneyRequestHelper.getDateTime();
        time.setTimeInMillis(time.getTimeInMillis() + 30000);
        JourneyRequestHelper.setDateTime(time);

        this.resultScreen.requestResultsWithDialog(JourneyRequestHelper.getStart(), JourneyRequestHelper.isArrivalMode(), JourneyRequestHelper.getDateTime(), false);
    }
}
