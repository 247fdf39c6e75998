/*
 * Keeps a queue of SavedRequest objects and rewrites the whole list to a serialized file after
 * every change, so queued calls survive a restart. The constructor reloads the file. startSending
 * sends only the head and marks it in progress. onResponse, reached through the callback given to
 * each send, drops that head once a response carries a payload, then sends the next, so requests
 * go out one after another.
 */
package com.bradalia.api;

import android.content.Context;

import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/*
 * Stores a list of SavedRequests, persisted to a file, and sends them one at a time.
 * A request is only removed once a response with a payload arrives, or if it
 * could not be sent at all.
 */
public class SavedRequestList
{
    private final static LogUtil LOG = LogUtil.getLogger(SavedRequestList.class);

    private static String RELATIVE_FILE_PATH = "/saved_requests.ser";

    private final AugustApi _api;
    private final Context _context;

    /**
     * Unsent requests in send order; index 0 is the next or current one. Any load failure leaves
     * this as the empty list.
     */
    private ArrayList<SavedRequest> _requestArray = new ArrayList<SavedRequest>();
    private SavedRequest _requestInProgress;

    public SavedRequestList(Context context, AugustApi api)
    {
        _context = context;
        _api = api;
        String filename = _context.getFilesDir().getAbsolutePath() + RELATIVE_FILE_PATH;
        FileInputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(filename);
            ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(
                    fileInput));
            // Unchecked cast: a file holding anything else fails here or later and ends in the
            // catch, leaving the queue empty.
            _requestArray = (ArrayList<SavedRequest>)input.readObject();
            input.close();

            if (_requestArray.size() > 0)
            {
                LOG.info("There are {} saved requests to be executed", _requestArray
                        .size());
            }
        }
        catch (Exception e)
        {
            LOG.info(
                    "Could not load saved request file {}.  This could be because " +
                    "there are no saved requests",
                    filename);
        }
        finally
        {
            Data.closeQuietly(fileInput);
        }
    }

    public synchronized void append(SavedRequest request)
    {
        _requestArray.add(request);
        writeToFile();
    }

    // remove request upon successful response, or if we were unable to send it in the 1st place
    private synchronized void remove(SavedRequest request)
    {
        // Matches by identity, since SavedRequest defines no equals.
        boolean success = _requestArray.remove(request);
        if (!success)
        {
            LOG.warn(
                    "SavedRequestList can't remove request - it's not present in list");
        }
        writeToFile();
    }

    public synchronized void clear()
    {
        _requestArray.clear();
        writeToFile();
    }

    // start sending the first request in the queue
    // a response should trigger the next one to be sent
    public synchronized void startSending()
    {
        // Blocks a second send while a response is outstanding, so repeated calls are harmless.
        if (_requestInProgress != null)
        {
            LOG.debug("SavedRequestList already has a request in progress");
            return;
        }

        if (_requestArray.isEmpty())
        {
            LOG.info("SavedRequestList is empty - no more saved requests to send");
            return;
        }

        LOG.info("There are {} SavedRequests remaining.  Sending the first one",
                 _requestArray.size());
        // The head is not removed yet, so if the process dies before the response it is sent again
        // after reload.
        _requestInProgress = _requestArray.get(0);

        // The string names onResponse below, so renaming that method means changing it here too.
        AugustApi.ApiCallback onResponseCallback = new AugustApi.ApiCallback(this, "onResponse");
        try
        {
            _requestInProgress.sendRequest(_api, onResponseCallback);
        }
        catch (Exception e)
        {
            LOG.warn("Could not send request.  Skipping it and moving onto the next " +
                     "one", e);
            remove(_requestInProgress);
            // Must be cleared before recursing, or the in-progress guard would return at once;
            // each recursion removes one item, so depth is bounded by the queue length.
            _requestInProgress = null;
            startSending();
        }
    }

    public synchronized void onResponse(AugustApi.Response response)
    {
        // Cleared before the payload check, so a response without a payload leaves the request at
        // the head and stops the chain until startSending is called again.
        SavedRequest request = _requestInProgress;
        _requestInProgress = null;

        if (response.payload != null)
        {
            if (request != null)
            {
                LOG.info("Got response to " + request);
                remove(request);
            }
            else
            {
                LOG.warn("SavedRequestList received response out of context.");
            }

            // continue sending
            if (!_requestArray.isEmpty())
            {
                startSending();
            }
            else
            {
                LOG.debug("Done sending SavedRequests");
            }
        }
    }

    /**
     * Reached only from synchronized methods, so it runs under the instance lock and writes a
     * stable list.
     */
    private void writeToFile()
    {
        String filename = _context.getFilesDir().getAbsolutePath() + RELATIVE_FILE_PATH;
        FileOutputStream fileOutput = null;
        try
        {
            fileOutput = new FileOutputStream(filename);
            ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(
                    fileOutput));
            output.writeObject(_requestArray);
            output.close();
        }
        catch (Exception e)
        {
            LOG.error("Could not write saved request file {}", filename);
        }
        finally
        {
            Data.closeQuietly(fileOutput);
        }
    }
}
