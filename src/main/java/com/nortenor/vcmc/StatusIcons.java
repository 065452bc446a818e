package com.nortenor.vcmc;

/**
 * Icon selection and proximity suppression rules (static).
 */
final class StatusIcons {
    /** Distance beyond which isOutOfRange reports true */
    private static final double SUPPRESSION_DISTANCE = 15.0;

    static boolean isSuppressed(boolean contextHidden, boolean voiceIconVisible) {
        return !contextHidden && voiceIconVisible;
    }

    static boolean isOutOfRange(double distance, boolean audioLinked, boolean managedGroup, boolean outsider) {
        return audioLinked && !managedGroup && !outsider && distance > SUPPRESSION_DISTANCE;
    }

    static String iconFor(boolean connected, boolean muted, boolean deafened, boolean speaking) {
        if (!connected) return "\ue703";
        if (deafened) return "\ue705";
        if (muted) return "\ue701";
        return speaking ? "\ue704" : "\ue700";
    }

    /** With a direct-voice session only the disconnected and speaking icons are shown. */
    static String iconForState(boolean directSession, boolean connected, boolean muted, boolean deafened, boolean speaking) {
        if (!directSession) return iconFor(connected, muted, deafened, speaking);
        if (!connected) return "\ue703";
        return muted || deafened || !speaking ? "" : "\ue704";
    }
}
