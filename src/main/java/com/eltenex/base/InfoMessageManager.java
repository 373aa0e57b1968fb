/*
 * A text view that normally shows info text but can show an error string resource in white on red
 * for a set number of milliseconds. The error is run by an AsyncTask, and setInfoMessage is
 * ignored while that task is active. When the delay ends, the colours revert and the listener is
 * told so it can put the info text back. A finished task is replaced because an AsyncTask can run
 * only once, while a pending or running one is reused.
 */
package com.eltenex.base;

import android.content.Context;
import android.os.AsyncTask;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.concurrent.TimeUnit;

public class InfoMessageManager extends AppCompatTextView {
    /**
     * Starts in PENDING state, so the first setErrorMessage call executes it through the check at
     * the end of that method.
     */
    ErrorShowTask esTask = new ErrorShowTask();
    private InfoMessageManagerListener listener;

    public void setInfoMessageManagerListener(InfoMessageManagerListener listener) {
        this.listener = listener;
    }

    public InfoMessageManager(Context context) {
        super(context);
    }

    public InfoMessageManager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoMessageManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInfoMessage(String infoMessage) {
        // Info text that arrives during an error is dropped, not queued, so the listener has to
        // resupply it afterwards.
        if (esTask.isActive()) return;
        setText(infoMessage);
    }

    public void setErrorMessage(int errorMessageId, long delay) {
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (esTask.getStatus() == AsyncTask.Status.FINISHED) {
            esTask = new ErrorShowTask();
            esTask.setParameters(errorMessageId, delay);
            esTask.execute();
        } else {
            // If the task is still running, this swaps in the new message and restarts the timer.
            // For example, a second call with delay 3000 keeps the error on screen for 3000 ms
            // from now.
            esTask.setParameters(errorMessageId, delay);
        }
        // execute() runs onPreExecute at once, which sets active, so a task started just above is
        // not executed a second time.
        if (!esTask.isActive()) esTask.execute();
    }

    class ErrorShowTask extends AsyncTask<Void, Void, Void> {
        private long delay;
        private long startTime;
        private int messageId;
        private boolean active;

        void setParameters(int errorMessageId, long delay) {
            this.delay = delay;
            messageId = errorMessageId;
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onPreExecute() {
            setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            active = true;
            // Restarts the clock, so the delay counts from when the task actually begins.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            setText(messageId);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The do-while publishes at least once, so the message shows even with delay 0. It
            // then re-sets the text every 100 ms, which picks up a message id replaced mid-run.
            do {
                try {
                    publishProgress();
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException ignored) {
                    break;
                }
            } while ((System.currentTimeMillis() - startTime) < delay);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setTextColor(ContextCompat.getColor(getContext(), android.R.color.primary_text_light));
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light));
            // Colours are restored and the task marked inactive first, so the listener can put
            // back the info text.
            active = false;
            if (listener != null) listener.onInfoUpdated();
            // Clearing the delay means any later reuse of this instance needs new parameters.
            delay = 0;
        }

        boolean isActive() {
            return active;
        }
    }

    public interface InfoMessageManagerListener {
        void onInfoUpdated();
    }
}
