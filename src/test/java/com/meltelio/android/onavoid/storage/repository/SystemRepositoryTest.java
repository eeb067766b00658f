/*
 * Checks that SystemRepository hands out event ids 1, 2, 3 in turn and that a separately built
 * instance carries on from the last one.
 */
package com.meltelio.android.onavoid.storage.repository;

import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Event ids for the events the app sends: 1, 2, 3..., carried on across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemRepositoryTest {

    @Test
    public void eventIdsAdvanceAndSurviveARestart() {
        SystemRepository repository = DaggerInjector.graph().get(SystemRepository.class);
        assertEquals(1, repository.getNextEventId());
        assertEquals(2, repository.getNextEventId());
        assertEquals(3, repository.getNextEventId());
        // A new instance built outside the graph still continues at 4, so the counter is not held
        // only in the first instance.
        assertEquals(4, new SystemRepository(RuntimeEnvironment.getApplication(), new Gson()).getNextEventId());
    }
}
