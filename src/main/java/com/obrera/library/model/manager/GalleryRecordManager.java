/*
 * Fetches gallery pages from the server in background observables and turns each JSON item into a
 * GalleryRecord. getListBefore pages forward until it meets a known record. ListFilter carries the
 * query and round-trips through a Bundle. Every failure reaches the subscriber as error_network.
 */
package com.obrera.library.model.manager;

import android.content.Context;
import android.os.Bundle;

import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;

/**
 * Pages of the public gallery from the server, newest first or by likes. A page starts after the
 * record whose id is the filter's "last".
 */
@Singleton
public class GalleryRecordManager {

    private final ObreRa api;
    private final BuiltInDataManager builtInDataManager;

    @Inject
    public GalleryRecordManager(ObreRa api, BuiltInDataManager builtInDataManager) {
        this.api = api;
        this.builtInDataManager = builtInDataManager;
    }

    public Observable<GalleryRecord[]> getList(final ListFilter filter) {
        return RxUtils.background(subscriber -> {
            try {
                // Emits one page only; an empty page is emitted as an empty array.
                subscriber.onNext(getPage(filter));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
            }
        });
    }

    /**
     * The records that come before the filter's "last" record, from the first page on.
     */
    public Observable<GalleryRecord[]> getListBefore(final ListFilter filter) {
        return RxUtils.background(subscriber -> {
            List<GalleryRecord> list = new ArrayList<>();
            try {
                // Paging restarts at the first page by dropping last, so filter.last only marks
                // where to stop.
                ListFilter page = new ListFilter(null, filter);
                // filter never changes, so the loop ends only on meeting filter.last or an empty
                // page. A null filter.last skips the loop and emits an empty array.
                while (filter.last != null) {
                    GalleryRecord[] records = getPage(page);
                    if (records.length == 0) break;
                    for (GalleryRecord record : records) {
                        if (filter.last.equals(record.id)) {
                            // With pages [9, 8, 7] and [6, 5, 4] and filter.last 5, the walk emits
                            // [9, 8, 7, 6]. The stop record itself is left out.
                            subscriber.onNext(list.toArray(new GalleryRecord[list.size()]));
                            subscriber.onCompleted();
                            return;
                        }
                        list.add(record);
                    }
                    // The next page starts after the last record of this one.
                    page = new ListFilter(records[records.length - 1].id, filter);
                }
                // If filter.last never appears, the records gathered so far are dropped and an
                // empty array is emitted.
                subscriber.onNext(new GalleryRecord[0]);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
            }
        });
    }

    /**
     * The record of the given type behind a gallery link.
     */
    public Observable<GalleryRecord> get(final String type, final String uri) {
        return RxUtils.background(subscriber -> {
            try {
                Response response = api.galleryRecord(type, uri);
                // The reply's "item" object becomes the record. A missing key throws and is
                // reported as error_network.
                subscriber.onNext(new GalleryRecord(response.object.getJSONObject("item"), builtInDataManager));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new ErrorMessageException(R.string.error_network));
            }
        });
    }

    /**
     * Throws when the reply has no "items" array; every caller maps any throw to error_network.
     */
    private GalleryRecord[] getPage(ListFilter filter) throws JSONException {
        Response response = api.gallery(filter.type, filter.sortBy, filter.last, filter.tag);
        JSONArray items = response.object.getJSONArray("items");
        GalleryRecord[] list = new GalleryRecord[items.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new GalleryRecord(items.getJSONObject(i), builtInDataManager);
        }
        return list;
    }

    /**
     * The sort orders by position; a position is also the id the server takes.
     */
    public String[] getSortByTitles(Context context) {
        return context.getResources().getStringArray(R.array.gallery_sort_by);
    }

    public int getSortByPosition(Integer sortBy) {
        // When no sort is chosen, the first position is used.
        return sortBy == null ? 0 : sortBy;
    }

    public Integer getSortById(Integer id) {
        // Ids and positions coincide, so the id is returned unchanged, null included.
        return id;
    }

    /**
     * An immutable query. A later page is requested by copying a filter with a new last.
     */
    public static class ListFilter {
        public final String type;
        public final Integer sortBy;
        public final Long last;
        public final Long tag;

        public ListFilter(String type) {
            this(type, null, null, null);
        }

        public ListFilter(String type, Long tag) {
            this(type, null, null, tag);
        }

        /**
         * Keeps type, sort and tag and replaces only last. A null last asks for the first page.
         */
        public ListFilter(Long last, ListFilter filter) {
            this(filter.type, filter.sortBy, last, filter.tag);
        }

        public ListFilter(String type, Integer sortBy, Long last, Long tag) {
            this.type = type;
            this.sortBy = sortBy;
            this.last = last;
            this.tag = tag;
        }

        public ListFilter(Bundle bundle) {
            // Absent keys become null rather than the Bundle's 0 default, so unset fields stay
            // unset after a round trip through toBundle.
            this(bundle.getString("type"),
                bundle.containsKey("sort") ? bundle.getInt("sort") : null,
                bundle.containsKey("last") ? bundle.getLong("last") : null,
                bundle.containsKey("tag") ? bundle.getLong("tag") : null);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            // Null fields are left out so that the Bundle constructor reads them back as null.
            if (sortBy != null) bundle.putInt("sort", sortBy);
            if (last != null) bundle.putLong("last", last);
            if (tag != null) bundle.putLong("tag", tag);
            return bundle;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ListFilter)) return false;
            ListFilter filter = (ListFilter) object;
            // The comparison is null-safe for each field, so two filters whose fields are all null
            // are equal.
            return equals(type, filter.type) && equals(sortBy, filter.sortBy) && equals(last, filter.last) && equals(tag, filter.tag);
        }

        @Override
        public int hashCode() {
            // Joins the fields, writing nulls as "null", so equal filters give equal strings and
            // therefore equal hashes.
            return (type + "|" + sortBy + "|" + last + "|" + tag).hashCode();
        }

        private static boolean equals(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
