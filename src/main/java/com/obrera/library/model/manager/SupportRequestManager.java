/*
 * Posts queued support requests through the ExternalRecordManager base. When a request is posted,
 * its description, type and email go into the JSON body and are sent through the ObreRa support
 * call; success means the response had no error. getTypes supplies the labels of the request kinds
 * from resources.
 */
package com.obrera.library.model.manager;

import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.model.SupportRequest;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support requests, queued in the database and posted to the server ("description", "type",
 * "email").
 */
@Singleton
public class SupportRequestManager extends ExternalRecordManager<SupportRequest> {

    private final Application application;
    private final Lazy<ObreRa> api;

    @Inject
    public SupportRequestManager(Application application, Lazy<ObreRa> api) {
        this.application = application;
        this.api = api;
    }

    /**
     * The request kinds offered in the form; a request's type is its position here plus one.
     */
    public String[] getTypes() {
        // Read from resources on each call, so the labels follow the current configuration's
        // locale.
        return application.getResources().getStringArray(R.array.support_request_types);
    }

    @Override
    protected Class<SupportRequest> getModelClass() {
        return SupportRequest.class;
    }

    @Override
    protected boolean post(SupportRequest model, JSONObject data) throws JSONException {
        data.put("description", model.description);
        data.put("type", model.type);
        data.put("email", model.email);
        return !api.get().support(data).hasError();
    }
}
