package ru.mail.mrgservice.tracker;

/** Stand-in for MRGS's tracker events (not served). */
public class MRGSTrackerEvents {
    public static class CustomEvent {
        final String name;

        public CustomEvent(String name) {
            this.name = name;
        }
    }
}
