/*
 * Shows status messages in a text view, with a background colour picked from the message text, and
 * can switch to a timed red error message. setErrorMessage starts or updates an inner AsyncTask
 * that writes the error text again every 100 ms until its delay has passed. While that task is
 * active, setInfoMessage returns without changing anything. When the task ends it sets the light
 * blue background and default text colour again and calls the optional listener, so the caller can
 * show its current info.
 */
package com.eltenex.finder500.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.eltenex.R;

import java.util.concurrent.TimeUnit;

public class InfoMessageManager extends AppCompatTextView {

    /**
     * The listener is called each time an error display finishes; null means no callback.
     */
    public void setInfoMessageManagerListener(InfoMessageManagerListener infoMessageManagerListener) {
        this.infoMessageManagerListener = infoMessageManagerListener;
    }

    private InfoMessageManagerListener infoMessageManagerListener;

    /**
     * A new task is in the PENDING state, so the first setErrorMessage takes the else branch and
     * the isActive check below starts it.
     */
    ErrorShowTask esTask = new ErrorShowTask();

    public InfoMessageManager(Context context) {
        super(context);
    }

    public InfoMessageManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoMessageManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInfoMessage(String infoMessage) {
        if (esTask.isActive())
            return;

        // The message is upper-cased before counting, so matching ignores case. A count of five or
        // more matches no case: the background stays as it was while the text still changes.
        switch (Util.substringCount(infoMessage.toUpperCase(), "FAIL")) {
            case 0:
                // Example: "Stress test OK" has no FAIL but contains STRESS, so it gets
                // colorBadTest0; "Ready" gets light blue.
                if (Util.substringCount(infoMessage.toUpperCase(), "STRESS") > 0) {
                    setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBadTest0));
                } else {
                    setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light));
                }
                break;
            case 1:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBadTest1));
                break;
            case 2:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBadTest2));
                break;
            case 3:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBadTest3));
                break;
            case 4:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBadTest4));
                break;
        }

        this.setText(infoMessage);
    }

    /**
     * Must run on the UI thread, as AsyncTask.execute requires. A call made while a display runs
     * only swaps the message and restarts its timer, so the display lasts delayMs from the latest
     * call.
     */
    public void setErrorMessage(int errorMessageResId, long delayMs) {
        if (getVisibility() != TextView.VISIBLE)
            setVisibility(TextView.VISIBLE);

        // An AsyncTask instance runs only once, so a finished task is replaced by a new instance.
        if (esTask.getStatus() == AsyncTask.Status.FINISHED) {
            esTask = new ErrorShowTask();
            esTask.setParameters(errorMessageResId, delayMs);
            esTask.execute();
        } else {
            esTask.setParameters(errorMessageResId, delayMs);
        }

        // execute runs onPreExecute before it returns, and that sets active, so a task started
        // just above is not executed a second time here.
        if (!esTask.isActive())
            esTask.execute();
    }

    class ErrorShowTask extends AsyncTask<Void, Void, Void> {

        private long startTime;
        private long                delay;
        private int                 messageId;
        private boolean             active;

        /**
         * Resetting startTime here lets a call made during a running display extend that display.
         */
        void setParameters(int messageId, long delay) {
            this.delay = delay;
            this.messageId = messageId;

            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onPreExecute() {
            setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            active = true;
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread. Setting the text on each tick puts the error back if other
            // code changed it in the meantime.
            setText(messageId);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Ticks every 100 ms and checks the delay only after sleeping, so even a delay of 0
            // shows for one tick. A delay of 1000 ends after about ten ticks.
            while (true) {
                try {
                    publishProgress();
                    TimeUnit.MILLISECONDS.sleep(100);

                    if (System.currentTimeMillis() - startTime >= delay)
                        break;
                } catch (InterruptedException e) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setTextColor(ContextCompat.getColor(getContext(), android.R.color.primary_text_light));
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light));
            // Clearing active before the listener runs lets setInfoMessage calls made from the
            // callback take effect.
            active = false;
            if (infoMessageManagerListener != null)
                infoMessageManagerListener.onInfoUpdated();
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
