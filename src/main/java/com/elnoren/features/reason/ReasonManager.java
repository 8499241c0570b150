/*
 * Singleton that fetches report category text from a backend, parses it into Reason objects and
 * serves the full list or filtered subsets through callbacks. fetchReasons caches the parsed list
 * in reasons. Each get*Reasons method caches its own filtered list, built from that full list the
 * first time it is requested. Results come back either at once from a cache or later from the
 * backend callback. A cache is reused only when non-empty, so an empty parse triggers a new
 * request next time. submitReport posts a number and a category and reports back a category id.
 */
package com.elnoren.features.reason;

import android.content.Context;
import android.text.TextUtils;

import com.elnoren.helpers.backend.BackendCallback;
import com.elnoren.helpers.backend.BackendRequest;
import com.elnoren.helpers.backend.BackendRequestFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ReasonManager {

    /**
     * The single instance is created when InstanceHolder is first loaded, which happens on the
     * first getInstance call.
     */
    public static ReasonManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * These four lists stay null until first filled. Each one is replaced, not appended to,
     * whenever it is rebuilt.
     */
    private ArrayList reasons = null;
    private ArrayList blockReasons = null;

    private ArrayList callerReasons = null;

    private ArrayList feedbackReasons = null;

    private ReasonManager() {}

    private abstract static class InstanceHolder {
        private static final ReasonManager instance = new ReasonManager();

        static ReasonManager get()
        {
            return instance;
        }
    }

    public interface ReasonCallback {
        void onReason(Reason reason);
    }

    public interface ReasonsCallback {
        void onResult(ArrayList reasons);
    }

    public interface CategoryCallback {
        void onCategory(int categoryId);
    }

    /**
     * Response type given to execute; parseReasons splits its reportCategories string.
     */
    public static class ReportCategoryText implements Serializable
    {
        String reportCategories;
    }

    /**
     * submitReport substitutes 0 for categoryId when the request fails or the response is null.
     */
    public static class ReportCategoryResponse implements Serializable
    {
        public int categoryId;
    }

    // Entries are separated by ';', fields within an entry by ','.
    private void parseReasons(Context context, String reportCategories)
    {
        // A fresh list is built on every parse, so null or empty input leaves an empty list rather
        // than null.
        reasons = new ArrayList();

        if (!TextUtils.isEmpty(reportCategories))
        {
            ArrayList<String> entries = new ArrayList<>(Arrays.asList(reportCategories.split(";")));

            for (String entry: entries)
            {
                ArrayList<String> fields = new ArrayList<>(Arrays.asList(entry.split(",")));

                // Example: "A,block,Block;B,safe" gives Reason("A","block","Block") and drops
                // "B,safe", which has only two fields. Fields after the third are ignored. Since
                // split drops trailing empty strings, "a,b," also has two fields and is dropped.
                if (fields.size() >= 3)
                {
                    Reason reason = new Reason(fields.get(0),
                                                    fields.get(1),
                                                    fields.get(2));
                    reasons.add(reason);
                }
            }
        }
    }

    /**
     * The cache is returned only when it holds at least one reason; otherwise a request goes out
     * on every call.
     */
    public void fetchReasons(final Context context, final ReasonsCallback callback)
    {
        if ((reasons != null) && !reasons.isEmpty())
        {
            if (callback != null) callback.onResult(reasons);
            return;
        }

        BackendRequest backendRequest = BackendRequestFactory.create(context, "https://api.callservice.example/v3/text", BackendRequest.Method.POST);

        ArrayList reportCategories = new ArrayList();
        reportCategories.add("reportCategories");

        // Asks for a single named string, "reportCategories", in the request's stringNames list.
        backendRequest.setListParameter("stringNames", reportCategories);

        backendRequest.execute(ReportCategoryText.class, new BackendCallback<ReportCategoryText>()
        {
            @Override
            public void onError(Exception error)
            {
                // On error the callback gets an empty list, not null.
                parseReasons(context, null);
                if (callback != null) callback.onResult(reasons);
            }

            @Override
            public void onFinished()
            {
            }

            @Override
            public void onSuccess(ReportCategoryText response)
            {
                handleResponse(response);
            }

            public void handleResponse(ReportCategoryText response)
            {
                // A null response is treated like an empty category string.
                parseReasons(context, response != null ? response.reportCategories : null);
                if (callback != null) callback.onResult(reasons);
            }
        });
    }

    /**
     * On a cache miss the full list comes from fetchReasons, which may itself be cached, and is
     * then filtered into a new blockReasons list.
     */
    public void getBlockReasons(final Context context, final ReasonsCallback callback)
    {
        if ((blockReasons != null) && !blockReasons.isEmpty())
        {
            if (callback != null) callback.onResult(blockReasons);
            return;
        }

        fetchReasons(context, (ArrayList reasons) ->
        {
            filterBlockReasons(callback, reasons);
        });
    }

    /**
     * Same cache-then-filter flow as getBlockReasons, using the feedback filter and cache.
     */
    public void getFeedbackReasons(final Context context, final ReasonsCallback callback)
    {
        if ((feedbackReasons != null) && !feedbackReasons.isEmpty())
        {
            if (callback != null) callback.onResult(feedbackReasons);
            return;
        }

        fetchReasons(context, (ArrayList reasons) ->
        {
            filterFeedbackReasons(callback, reasons);
        });
    }

    /**
     * Same cache-then-filter flow, using the caller filter and cache.
     */
    public void getCallerReasons(final Context context, final ReasonsCallback callback)
    {
        if ((callerReasons != null) && !callerReasons.isEmpty())
        {
            if (callback != null) callback.onResult(callerReasons);
            return;
        }

        fetchReasons(context, (ArrayList reasons) ->
        {
            filterCallerReasons(callback, reasons);
        });
    }

    /**
     * Matches backend keywords case-insensitively, and the first match wins. An empty list, or one
     * without a match, gives the callback null.
     */
    public void findReason(final Context context, final String category, final ReasonCallback callback)
    {
        // Goes through fetchReasons on every call, so a non-empty cached list is searched without
        // a request.
        fetchReasons(context, (ArrayList reasons) ->
        {
            if ((reasons != null) && !reasons.isEmpty())
            {
                for (Object reason : reasons)
                {
                    if (((Reason)reason).getBackendKeyword().equalsIgnoreCase(category))
                    {
                        if (callback != null) callback.onReason((Reason)reason);
                        return;
                    }
                }
            }

            if (callback != null) callback.onReason(null);
        });
    }

    /**
     * Not cached: each report sends its own request, and the callback gets 0 on error or on a null
     * response.
     */
    public void submitReport(final Context context, final String number, final String category, final CategoryCallback callback)
    {
        BackendRequest backendRequest = BackendRequestFactory.create(context,
                                    "https://api.callservice.example/Report/Category/Mobile",
                                    BackendRequest.Method.POST);

        backendRequest.setParameter("number", number);
        backendRequest.setParameter("category", category);

        backendRequest.execute(ReportCategoryResponse.class, new BackendCallback<ReportCategoryResponse>()
        {
            @Override
            public void onError(Exception error)
            {
                if (callback != null) callback.onCategory(0);
            }

            @Override
            public void onFinished()
            {
            }

            @Override
            public void onSuccess(ReportCategoryResponse response)
            {
                handleResponse(response);
            }

            public void handleResponse(ReportCategoryResponse response)
            {
                if (callback != null) callback.onCategory(response != null ? response.categoryId : 0);
            }
        });
    }

    //==================================================================
    //
    //   PRIVATE
    //
    //==================================================================

    private void filterBlockReasons(ReasonsCallback callback, ArrayList allReasons)
    {
        // Matching checks whether the keyword appears anywhere in the comma-joined string, not
        // whether it equals one of the items. Example: a keyword of "call" matches because
        // "robocall" contains it.
        blockReasons = new ArrayList();

        if ((allReasons != null) && !allReasons.isEmpty())
        {
            for (Object reason : allReasons)
            {
                if ("fraud,robocall,annoying,telemarketing,survey".contains(((Reason)reason).getBackendKeyword()))
                {
                    this.blockReasons.add(reason);
                }
            }
        }

        if (callback != null) callback.onResult(blockReasons);
    }

    private void filterFeedbackReasons(ReasonsCallback callback, ArrayList allReasons)
    {
        feedbackReasons = new ArrayList();

        if ((allReasons != null) && !allReasons.isEmpty())
        {
            for (Object reason : allReasons)
            {
                // Uses the same substring check, so a keyword of "deliver" is kept because
                // "delivery" contains it.
                if ("survey,poll,safe,delivery,other".contains(((Reason)reason).getBackendKeyword()))
                {
                    feedbackReasons.add(reason);
                }
            }
        }

        if (callback != null) callback.onResult(feedbackReasons);
    }

    private void filterCallerReasons(ReasonsCallback callback, ArrayList allReasons)
    {
        // Uses the same keyword string as filterFeedbackReasons, so both lists hold the same
        // reasons but are cached separately.
        callerReasons = new ArrayList();

        if ((allReasons != null) && !allReasons.isEmpty())
        {
            for (Object reason : allReasons)
            {
                if ("survey,poll,safe,delivery,other".contains(((Reason)reason).getBackendKeyword()))
                {
                    callerReasons.add(reason);
                }
            }
        }

        if (callback != null) callback.onResult(callerReasons);
    }

}
