/*
 * Launches the app with a fresh ServiceHost and checks the whole screen text from Start.describe:
 * four rows with none current, no track, Pause hidden, and the Shuffle and Repeat submenus with
 * Off checked.
 */
package com.renvafen.maqaril1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsThePlayerScreen() throws Exception {
        assertEquals("Title: Tones\n"
                + "Row 1: Tone A\n"
                + "Row 2: Tone B\n"
                + "Row 3: Remote Tone\n"
                + "Row 4: Live Stream\n"
                + "Track: No track  0:00 / 0:00\n"
                + "Controls: Shuffle, Previous, Play, Pause (gone), Next, Repeat\n"
                + "Menu:\n  Share\n  Shuffle\n    Off (checked)\n    On\n"
                + "  Repeat\n    Off (checked)\n    Current track\n    All tracks\n"
                + "  Go to current track\n  Stop\n",
                Start.describe(Start.launch(new ServiceHost())));
    }
}
