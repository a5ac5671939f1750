/*
 * Relies on the ExternalRecordManager base for queuing; when the base posts a record, this fills
 * the JSON body with the record's action and data and sends it through the ObreRa log call.
 */
package com.obrera.library.model.manager;

import com.obrera.library.api.ObreRa;
import com.obrera.library.model.LogRecord;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error and event logs, queued in the database and posted to the server ("action", "data").
 */
@Singleton
public class LogRecordManager extends ExternalRecordManager<LogRecord> {

    private final Lazy<ObreRa> api;

    @Inject
    public LogRecordManager(Lazy<ObreRa> api) {
        this.api = api;
    }

    @Override
    protected Class<LogRecord> getModelClass() {
        return LogRecord.class;
    }

    @Override
    protected boolean post(LogRecord model, JSONObject data) throws JSONException {
        data.put("action", model.action);
        data.put("data", model.data);
        // Reports success only when the API response carries no error.
        return !api.get().log(data).hasError();
    }
}
