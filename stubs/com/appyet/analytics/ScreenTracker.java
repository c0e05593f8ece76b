package com.appyet.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics and screen-tracking service: it records the screens it is told of
 * and sends nothing anywhere.
 */
public class ScreenTracker {

    public final List<String> screens = new ArrayList<>();

    public void setCurrentScreen(Enum<?> screen) {
        screens.add(screen.name());
    }

    public void trackScreen(String name) {
        screens.add(name);
    }
}
