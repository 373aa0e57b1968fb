/*
 * Callbacks tracking a report task: start, Integer progress, item saving, finish and cancellation.
 */
package com.eltenex.finder500.interfaces;

public interface SimpleReportTaskListener {
    public void onPreExecute();

    public void onPostExecute();

    public void onProgressUpdate(Integer progress);

    public void saveReportItem(int requestCode);

    public void onCancelled();
}
