/*
 * Tests ReasonManager against the backend stub. The reasons are fetched, split into block,
 * feedback and caller lists, and found by keyword regardless of case. A submitted report answers
 * with a category id. The Backend rule gives each test a fresh stub and sets "backend_url" to it.
 */
package com.elnoren.features.reason;

import static com.elnoren.TestCalls.await;
import static org.junit.Assert.*;

import android.content.Context;

import com.elnoren.TestCalls;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** In name order: ReasonManager keeps the fetched reasons, so the backend error comes first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReasonManagerTest {

    @Rule
    public final TestCalls.Backend backend = new TestCalls.Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReasonManager manager = ReasonManager.getInstance();

    /** The backend keywords of the reasons that the request gives its callback. */
    private static List<String> keywords(Consumer<ReasonManager.ReasonsCallback> request) throws Exception {
        // The callback hands over a raw ArrayList. The reference stays null until the callback
        // runs, so await waits on it.
        AtomicReference<ArrayList> reasons = new AtomicReference<>();
        // The reference's set method serves as the callback, so ReasonsCallback takes just the
        // list.
        request.accept(reasons::set);
        await(() -> reasons.get() != null);
        List<String> keywords = new ArrayList<>();
        // Each element is cast to Reason, so any other type in the list fails the test with
        // ClassCastException.
        for (Object reason : reasons.get()) keywords.add(((Reason) reason).getBackendKeyword());
        return keywords;
    }

    private int submit(String category) throws Exception {
        // -1 marks that no answer has come yet, because a failed report answers 0.
        AtomicInteger categoryId = new AtomicInteger(-1);
        manager.submitReport(context, "+4722334406", category, categoryId::set);
        await(() -> categoryId.get() >= 0);
        return categoryId.get();
    }

    @Test
    public void a_backendErrorGivesNoReasonsAndNoCategory() throws Exception {
        // Replaces the rule's stub url with a local port that refuses connections, so both calls
        // below take the error path.
        TestCalls.settings().putString("backend_url", "http://127.0.0.1:1").commit();

        assertEquals(List.of(), keywords(callback -> manager.fetchReasons(context, callback)));
        // A failed report must still answer, and with 0, so submit does not wait forever.
        assertEquals(0, submit("fraud"));
    }

    @Test
    public void b_reasonsAreFetchedInOrderKeptFilteredAndFound() throws Exception {
        // With the stub up, a robocall report gets category id 2, and a fetch returns ten reasons
        // in the backend's order.
        assertEquals(2, submit("robocall"));
        assertEquals(List.of("fraud", "robocall", "annoying", "telemarketing", "survey", "poll", "safe",
                "delivery", "other", "debt"), keywords(callback -> manager.fetchReasons(context, callback)));

        // With the backend stopped, a fetch must still give all ten reasons, so the answer has to
        // come from what was kept after the last successful fetch.
        backend.stub.stop();
        assertEquals(10, keywords(callback -> manager.fetchReasons(context, callback)).size());
        // The block reasons are the first five. The feedback and caller lists are the same five,
        // from survey to other. "debt" appears in neither.
        assertEquals(List.of("fraud", "robocall", "annoying", "telemarketing", "survey"),
                keywords(callback -> manager.getBlockReasons(context, callback)));
        List<String> feedback = List.of("survey", "poll", "safe", "delivery", "other");
        assertEquals(feedback, keywords(callback -> manager.getFeedbackReasons(context, callback)));
        assertEquals(feedback, keywords(callback -> manager.getCallerReasons(context, callback)));
        AtomicReference<Reason> found = new AtomicReference<>();
        // No await here: with the reasons kept, findReason must call back before it returns. The
        // keyword is matched regardless of case.
        manager.findReason(context, "ROBOCALL", found::set);
        assertEquals("negative,Robocall", found.get().getType() + "," + found.get().getDisplayableName());
        // An unknown keyword must give the callback null, which overwrites the earlier match.
        manager.findReason(context, "unknown", found::set);
        assertNull(found.get());
    }
}
