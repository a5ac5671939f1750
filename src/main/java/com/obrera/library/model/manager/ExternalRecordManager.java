/*
 * Keeps records of one model type in the local database and sends them out in the background.
 * saveAndPost stores a record and then starts a post. post lets only one drain run at a time per
 * manager; a drain sends stored records, deletes each one that succeeds and keeps the ones that
 * fail. Subclasses supply the model class and the sending of a single record.
 */
package com.obrera.library.model.manager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.services.SchedulersExtended;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public abstract class ExternalRecordManager<T extends Model> {

    private final Object lock = new Object();
    private boolean inProgress = false;

    public Observable<Void> saveAndPost(final T model) {

        return Observable
                .create((Observable.OnSubscribe<Void>) subscriber -> {
                    // subscribeOn puts the save on the thread pool as well, and post starts only
                    // after the save has emitted.
                    save(model);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                })
                .subscribeOn(SchedulersExtended.threadPool())
                .flatMap(dummy -> post());
    }

    protected void save(T model) {

        model.save();
    }

    public Observable<Void> post() {

        return Observable
                .create((Observable.OnSubscribe<Void>) subscriber -> {
                    boolean post = true;

                    // Check and claim happen under the lock, so a post that arrives during a drain
                    // finishes at once without sending.
                    synchronized (lock) {
                        if (inProgress) {
                            post = false;
                        }
                        if (post) {
                            inProgress = true;
                        }
                    }
                    if (post) {
                        postInternal();
                    }
                    synchronized (lock) {
                        if (post) {
                            inProgress = false;
                        }
                    }
                    // Emits and completes whether or not anything was sent or succeeded.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                })
                .subscribeOn(SchedulersExtended.threadPool());
    }

    private void postInternal() {

        // A drain reads at most 5 pages of 5, so at most 25 records per run. Sent records are
        // deleted, and failed ones stay and move the offset. For example, if 2 of the first 5
        // fail, the next page starts at offset 2 and skips them.
        int failed = 0;
        for (int i = 0; i < 5; i++) {
            List<T> list = new Select().from(getModelClass()).limit(5).offset(failed).execute();

            if (list == null || list.isEmpty()) {
                break;
            }
            for (T model : list) {
                if (post(model)) {
                    model.delete();
                } else {
                    failed++;
                }
                try {
                    // The 10-second pause follows every record, sent or not, and an interrupt is
                    // ignored.
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    private boolean post(T model) {
        boolean posted = false;

        try {
            // Any Throwable counts as a failure, so the record stays in the database.
            posted = post(model, new JSONObject());
        } catch (Throwable ignore) {}

        return posted;
    }

    protected abstract Class<T> getModelClass();
    protected abstract boolean post(T model, JSONObject data) throws JSONException;
}
