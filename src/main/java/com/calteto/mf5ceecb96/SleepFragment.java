package com.calteto.mf5ceecb96;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * Sleep timer screen. The timer that stops playback is kept in ConfigSingleton; the CountDownTimer
 * here only updates the on-screen countdown.
 */
public class SleepFragment extends Fragment {

    public SleepFragment() {}


    /** Root View **/

    View rootView;


    /** View Object Variables **/

    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;


    /** Normal Variables **/

    CountDownTimer countDownTimer;
    ConfigSingleton config;


    /**
     * This method gets the inflated view and does some setup of views used in fragment.
     * @param inflater - LayoutInflater to inflate a view.
     * @param container - The parent container the view is in.
     * @param savedInstanceState - Bundle of saved data from previous view state.
     * @return - The rootview of our layout xml.
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sleep, container, false);


        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Pickers run from 0 to 23 hours and 0 to 59 minutes without wrapping; 0 and 0 gives a 0
        // ms timer.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);


        config = ConfigSingleton.getInstance();

        // If a timer already runs in the singleton, the countdown resumes from its remaining time,
        // so reopening the screen does not reset it.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button label acts as the state: it reads "Stop" only after hidePickers, that
                // is, while a timer runs.
                if(timerBtn.getText() == "Stop") {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // For example, 1 hour 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms,
                    // for both the singleton and the display.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }


    /**
     * This method starts our countdown timer until the player stops.
     * @param millis - the calculated milliseconds the user entered to stop player.
     */

    private void startTimer(long millis) {

        // Ticks once per second to refresh the countdown text.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each field takes only the remainder below the next unit; 3,725,000 ms shows as
                // "01:02:05".
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the pickers and the Start label return.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }


    /**
     * This method will hide our number pickers and text display the countdown timer.
     */

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }


    /**
     * This method will show our number pickers and hide the display for the countdown timer.
     */

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }


    /**
     * This method will show a dialog to the user that their sleep timer has been set.
     */

    public void showMsg() {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(getContext());

        msgBox.setTitle("Sleep Timer Set");
        msgBox.setMessage("Your sleep timer has been set.");
        msgBox.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // OK only closes the dialog.
                    public void onClick(DialogInterface dialog, int which){}
                });
        msgBox.create().show();
    }


    /**
     * The countdown shown on this view ends with it; a new view resumes it from the singleton.
     */

    @Override
    public void onDestroyView() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
