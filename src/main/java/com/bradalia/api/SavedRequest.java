package com.bradalia.api;

import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * A Saved Request is a Set of parameters to be passed on to a AugustApi api
 */
public class SavedRequest
        implements Serializable
{
    private static final LogUtil LOG = LogUtil.getLogger(SavedRequest.class);

    private ArrayList<Serializable> _parameters = new ArrayList<Serializable>();
    private String _apiCallbackName;

    // callback is not serialized to file; it is looked up again by name
    private transient Callback _apiCallback;

    public SavedRequest(Callback apiCallback)
    {
        _apiCallback = apiCallback;
        // The method name is kept because the callback itself is transient; after loading from
        // file, sendRequest looks up a field on the API object with this same name.
        _apiCallbackName = apiCallback.getMethod().getName();
    }

    // add all parameters you intend to pass to API, with the exception of the callback
    // by convention, they are passed in the order added
    public void addParameter(Serializable param)
    {
        _parameters.add(param);
    }

    public void sendRequest(AugustApi api,
                            Callback callback) throws NoSuchMethodException
    {
        // Saved parameters come first and the response callback is appended last, matching the
        // convention that API methods take their callback as the final argument.
        ArrayList<Object> fullParamList = new ArrayList<Object>(_parameters);
        fullParamList.add(callback);

        // This is null only after deserialization, since the transient callback is not restored
        // with the object.
        if (_apiCallback == null)
        {
            try
            {
                _apiCallback =
                (Callback)api.getClass().getDeclaredField(_apiCallbackName).get(api);
            }
            catch (Exception e)
            {
                LOG.error("Could not get callback field '{}' from api object. The " +
                          "callback field name should match the callback method name.",
                          _apiCallbackName);
            }
        }

        try
        {
            // Any exception from the call is logged, then passed on so the caller can skip the request.
            AugustApi.Request request = (AugustApi.Request)_apiCallback.execute(fullParamList.toArray());
            request.continueOnFailure = true;
        }
        catch (Exception e)
        {
            LOG.warn("Could not send SavedRequest {} with arguments {}", _apiCallback
                     .toString(), _parameters.toString());
            throw e;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SavedRequest - " + _apiCallback + " params:");
        for (Object param : _parameters)
        {
            builder.append(" " + param.toString());
        }
        return builder.toString();
    }
}
