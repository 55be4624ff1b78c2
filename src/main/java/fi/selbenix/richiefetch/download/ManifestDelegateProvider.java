/*
 * Implements ManifestProvider by passing start and cancel unchanged to a Delegate, so any object
 * with these two methods can act as one.
 */
package fi.selbenix.richiefetch.download;

/**
 * A ManifestProvider whose work is done by a delegate.
 */
public class ManifestDelegateProvider implements ManifestProvider {

    public interface Delegate {
        void cancel();

        void start(ManifestProvider.Completion aCompletion);
    }

    private final Delegate mDelegate;

    /**
     * The delegate holds all the state.
     */
    public ManifestDelegateProvider(Delegate aDelegate) {
        mDelegate = aDelegate;
    }

    @Override
    public void start(Completion aCompletion) {
        mDelegate.start(aCompletion);
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }
}
