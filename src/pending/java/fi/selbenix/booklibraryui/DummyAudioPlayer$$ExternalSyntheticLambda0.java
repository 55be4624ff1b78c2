/*
 * Log message that always returns the dummy player's fixed text.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.common.Log;

public final class DummyAudioPlayer$$ExternalSyntheticLambda0 implements Log.LogMessage { @Override public final String message() { return "No functionality in the dummy player."; } }
