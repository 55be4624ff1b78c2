package fi.selbenix.editions.reader.rendering;

import androidx.annotation.NonNull;

/**
 * Told by {@link RuleEngine}, on the main thread, when an issue enters or leaves its rendering
 * priority list (or when processing of an issue begins).
 */
public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(@NonNull String issueID);

    void issueRenderingContextDidEndForIssue(@NonNull String issueID);
}
